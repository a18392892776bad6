/*
 * Static counts shared by GarmeVo; main sets them before anything else uses them.
 */
package garmevo;

public class Global
{
    public static int NDesc;
    public static int NComp;
    public static int NDescAct;
    public static int NCompT;
}
