/*
 * Runs a Y-randomization check on a multiple linear regression built from a CSV training set whose
 * header names the columns and whose last column holds the response. main reads the file twice to
 * size it, stores the counts in Global, and loads the numbers into one matrix. It then fits the
 * model by least squares on mean-centred data and scores R, R^2 and leave-one-out Q^2. It repeats
 * this for the original data and for each requested shuffle of the response column. The helpers
 * read the counts in Global, so main must set those counts before calling any helper.
 */
package garmevo;

import static garmevo.Global.*;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

public class GarmeVo
{
	public static void main (String [] args) throws IOException
	{
		// Formats to at most four decimal places, so 0.123456 becomes 0.1235; only the per-model
		// rows use it.
		DecimalFormat df = new DecimalFormat("#.####");
		
		int row = 0;
		// The name is entered without an extension: .csv is appended below, and the output file
		// uses the name as its prefix. Cancelling returns null and exits.
		String fileName = JOptionPane.showInputDialog(null,"Enter the name of TrainSet file(csv):","Input");
		if(fileName == null)
			System.exit(0);
		
		File fin = null;
		BufferedReader bufRdr  = null;
		try
		{
			fin = new File(fileName+".csv");
			bufRdr = new BufferedReader(new FileReader(fin));
		}
		catch(FileNotFoundException e)
		{
			JOptionPane.showMessageDialog(null,"File Not Found!!!!!");
			System.exit(0);
		}
		// This first pass counts every line, the header included, so row is one more than the
		// number of compounds.
		while (bufRdr.readLine() != null)
			row++;
		bufRdr.close();
		bufRdr = new BufferedReader(new FileReader(fin));
		int col = 0;
		// The column count comes from the header alone; a data row with more fields than the
		// header would index past the end of matrix.
		String line = bufRdr.readLine();
		StringTokenizer st = new StringTokenizer(line,",");
		while (st.hasMoreTokens())
		{
			st.nextToken();
			col++;
		}
		bufRdr.close();
		
		// Every column but the last is a descriptor, so NDesc is also the index of the response
		// column everywhere below.
		Global.NComp = row - 1;
		Global.NDesc = col - 1;
		Global.NDescAct = col;
		
		// This is integer division: 14 compounds over 3 descriptors gives 4 and shows the note. A
		// file with a single column makes NDesc zero, and this division then throws.
		if(Global.NComp/Global.NDesc < 5)
		{
			JOptionPane.showMessageDialog(null,"Note: Ratio of (number of compounds) to (number of Desriptors) should be >=5 ");
		}
		// With centred data, the cross-product matrix has rank at most NComp - 1, so it cannot be
		// inverted when NDesc >= NComp.
		if (Global.NDesc >= Global.NComp)
		{
			JOptionPane.showMessageDialog(null,"Warning: Number of Compounds must be greater than Number of Desriptors");
			System.exit(0);
		}
		
		int col1 = 0;
		int row1 = 0;
		double [][] matrix = new double [NComp][NDescAct];		
		int descCount = 0;
		String [] descName= new String [NDescAct];
		BufferedReader fileBuffer = new BufferedReader(new FileReader(fin));
		String header = fileBuffer.readLine();
		StringTokenizer stTokenHead = new StringTokenizer(header,",");
		while (stTokenHead.hasMoreTokens())			
		{
			descName[descCount] = stTokenHead.nextToken();
			descCount++;
		}
		
		String readLine;		
		// The row1 bound ignores any lines beyond the counted compounds; a non-numeric field
		// throws NumberFormatException.
		while ((readLine = fileBuffer.readLine()) != null && row1 < NComp)			
		{
			StringTokenizer stToken = new StringTokenizer(readLine,",");
			while (stToken.hasMoreTokens())			
			{
				matrix[row1][col1] = Double.parseDouble(stToken.nextToken());
				col1++;
			}
			col1 = 0;
			row1++;
		}
		fileBuffer.close();
		
		String shuffleNoText = JOptionPane.showInputDialog(null,"Enter number of random models to be generated:","10");
		if(shuffleNoText == null)
			System.exit(0);
		
		// A non-integer entry throws here. r2, r and r2PredLoo hold the original model at index 0
		// and random model S at index S.
		int shuffleNo = Integer.parseInt(shuffleNoText);
		double [] r2 =new double[shuffleNo+1];
		double [] r =new double[shuffleNo+1];
		double [] r2PredLoo =new double[shuffleNo+1];
		FileWriter fstream = new FileWriter(fileName+"_YrandomResult.csv");
		BufferedWriter fout = new BufferedWriter(fstream);
		fout.write("Model,R,R^2,Q^2\n");
		// S = 0 fits the unshuffled data. Each later pass shuffles the response column again,
		// starting from the order left by the previous pass, because matrix is changed in place.
		for(int S = 0; S<=shuffleNo; S++)
		{
			if(S==0)
				fout.write("Original,");
			else
			{
				shuffleActCol(matrix);
				fout.write("Random "+S+",");
			}	
			double sumDesc;
			int i,j,k;
			double [] mean = new double [NDescAct];
			// Means cover all NDescAct columns, the response included, so mean[NDesc] is the mean
			// response used for the intercept and for R^2.
			for (i=0;i<NDescAct;i++)
			{
				sumDesc = 0;
				for (j=0;j<NComp;j++)
				{
					sumDesc = sumDesc + matrix[j][i];
				}
				mean[i] = sumDesc/NComp;
				if (Double.isNaN(mean[i]))
					mean[i] = 0;
			}

			double [][] x = new double [NComp][NDescAct];
			for (i=0;i<NDescAct;i++)
			{
				for (j=0;j<NComp;j++)
				{
					x[j][i] = matrix[j][i] - mean[i];
				}
			}
			double [][] xXi = new double [NComp] [NDescAct];
			double [][] equation = new double[NDescAct][NDescAct];
			// After this loop, equation[i][k] is the sum over compounds of x[j][k]*x[j][i]. Its
			// first NDesc columns therefore form X'X, and column NDesc holds X'y.
			for(i=0; i < NDescAct; i++)
			{
				for(j = 0; j < NComp; j++)
				{
					for (k=0; k < NDescAct; k++)
						xXi[j][k] = x[j][k] * x[j][i];
				}
				finalEqs(xXi, equation, i);
			}

			int mSize= 2 * NDesc;
			double [][] mToInverse = new double [NDesc][NDesc];
			double [][] matrixToInverse = new double [mSize][mSize];

			for(i=0; i < NDesc ; i++)
			{
				for(j = 0; j < NDesc ; j++)
					mToInverse[i][j] = equation[i][j];

			}
			// The returned 2*NDesc square array holds the inverse in rows 0..NDesc-1 and columns
			// NDesc..2*NDesc-1; the loop below reads only that block.
			matrixToInverse = inverseMatrix(mToInverse, NDesc);
			double [][] mM = new double [NDesc][1];
			int newJ;
			// Computes the coefficients b = (X'X)^-1 X'y. With NDesc = 2, mM[0][0] =
			// inv[0][2]*equation[0][2] + inv[0][3]*equation[1][2], because newJ maps column
			// NDesc+newJ to row newJ.
			for(i=0; i < NDesc; i++)
			{
				mM[i][0] = 0;
				newJ = 0;
				for(j = NDesc; j < mSize; j++)
				{
					mM[i][0] = mM[i][0] + (matrixToInverse[i][j] * equation[newJ][NDesc]);
					newJ++;
				}
			}

			double Ao = 0;
			for(i = 0; i < NDesc; i++)
				Ao = Ao + mean[i]*mM[i][0];

			// The intercept makes the fitted plane pass through the means: Ao is the mean response
			// minus the sum of mean_i*b_i.
			Ao = mean[NDesc] - Ao;

			double [] yCalculated = new double[NComp];
			double [] residual2 = new double[NComp];
			double [] yObsYBar = new double [NComp];
			double [] yCalcYBar = new double [NComp];
			double sumresidual2 = 0;
			double sumyObsYBar = 0;
			double sumYcalcYBar = 0;
			// Predictions use the raw descriptor values plus Ao, which equals the centred
			// prediction plus the mean response.
			for(i = 0; i < NComp; i++)
			{
				for(j = 0; j < NDesc; j++)
					yCalculated[i] = yCalculated[i] + mM[j][0] * matrix[i][j];

				yCalculated[i] = yCalculated[i] + Ao;
				residual2[i] = Math.pow((yCalculated[i] - matrix[i][NDesc]),2);
				sumresidual2 = sumresidual2 + residual2[i];
				yObsYBar[i] = Math.pow((matrix[i][NDesc] - mean[NDesc]),2);
				sumyObsYBar = sumyObsYBar + yObsYBar[i];
				yCalcYBar[i] = Math.pow((yCalculated[i] - mean[NDesc]),2);
				sumYcalcYBar = sumYcalcYBar + yCalcYBar[i];
			}

			// R^2 = 1 - RSS/TSS. A fit worse than the mean gives a negative R^2, and Math.sqrt
			// then yields NaN for R.
			r2[S] = 1 - (sumresidual2/sumyObsYBar);
			r[S] = Math.sqrt(r2[S]);
			fout.write(df.format(r[S])+",");
			fout.write(df.format(r2[S])+",");
			
			double [][] matrixLoo = new double [NComp-1][NDescAct];
			double [] meanLoo = new double [NDescAct];
			double [][] xLoo = new double [NComp-1][NDescAct];
			double [][] xXiLoo = new double [NComp-1] [NDescAct];
			double [][] equationLoo = new double[NDescAct][NDescAct];
			int mSizeLoo = 2 * NDesc;
			double [][] mToInverseLoo = new double [NDesc][NDesc];
			double [][] matrixToInverseLoo = new double [mSizeLoo][mSizeLoo];
			double [][] mMLoo = new double [NDesc][1];
			double [] yCalculatedLoo = new double[NComp];
			double [] residual2Loo = new double[NComp];
			double [] yObsYBarLoo = new double [NComp];
			double sumresidual2Loo = 0;
			double sumYObsYBarLoo = 0;
			double meanObsAct;
			double sumObsAct = 0;
			double sumYObsYpredLoo = 0;
			double sumYPred2Loo = 0;
			double sumYObs2Loo = 0;
			double sumYObsLoo = 0;
			double sumYPredLoo = 0;
			// The Q^2 denominator uses the mean response of the full set, not each leave-one-out
			// mean.
			for(i = 0; i < NComp; i++)
				sumObsAct = sumObsAct + matrix[i][NDesc];

			meanObsAct = sumObsAct/NComp;
			int m = 0;
			int leaveIndex = 0;
			int n1;
			// Each pass drops compound leaveIndex, refits on the other NComp - 1 rows with the
			// same steps as the full fit, and predicts only the dropped compound.
			while(m < NComp)
			{
				int N=0;
				// N counts the copied rows, so matrixLoo keeps the original order minus the
				// dropped row; for NComp = 4 and leaveIndex = 1 it holds rows 0, 2 and 3.
				for(n1 =0; n1 < NComp; n1++)
				{
					if(n1!=leaveIndex)
					{
						for (int p=0;p<NDescAct;p++)
							matrixLoo[N][p] = matrix[n1][p];

						N++;
					}
				}
				for (i=0;i<NDescAct;i++)
				{
					sumDesc = 0;
					for (j=0;j<NComp-1;j++)
					{
						sumDesc = sumDesc + matrixLoo[j][i];
					}
					meanLoo[i] = sumDesc/(NComp-1);
					if (Double.isNaN(meanLoo[i]))
						meanLoo[i] = 0;
				}

				for (i=0;i<NDescAct;i++)
				{
					for (j=0;j<NComp-1;j++)
					{
						xLoo[j][i] = matrixLoo[j][i] - meanLoo[i];
					}
				}

				for(i=0; i < NDescAct; i++)
				{
					for(j = 0; j < NComp - 1; j++)
					{
						for (k=0; k < NDescAct; k++)
							xXiLoo[j][k] = xLoo[j][k] * xLoo[j][i];
					}
					finalEqsLoo(xXiLoo, equationLoo, i);
				}

				for(i=0; i < NDesc ; i++)
				{
					for(j = 0; j < NDesc ; j++)
						mToInverseLoo[i][j] = equationLoo[i][j];

				}
				matrixToInverseLoo = inverseMatrix(mToInverseLoo, NDesc);
				int newJLoo;
				for(i=0; i < NDesc; i++)
				{
					mMLoo[i][0] = 0;
					newJLoo = 0;
					for(j = NDesc; j < mSizeLoo; j++)
					{
						mMLoo[i][0] = mMLoo[i][0] + (matrixToInverseLoo[i][j] * equationLoo[newJLoo][NDesc]);
						newJLoo++;
					}
				}
				double AoLoo = 0;
				for(i = 0; i < NDesc; i++)
					AoLoo = AoLoo + meanLoo[i]*mMLoo[i][0];

				AoLoo = meanLoo[NDesc] - AoLoo;
				// The dropped compound's own descriptor row comes from matrix, outside this refit.
				// Each yCalculatedLoo slot starts at zero and is written in one pass only.
				for(j = 0; j < NDesc; j++)
					yCalculatedLoo[leaveIndex] = yCalculatedLoo[leaveIndex] + mMLoo[j][0] * matrix[leaveIndex][j];

				yCalculatedLoo[leaveIndex] = yCalculatedLoo[leaveIndex] + AoLoo;
				residual2Loo[leaveIndex] = Math.pow((yCalculatedLoo[leaveIndex] - matrix[leaveIndex][NDesc]),2);
				sumresidual2Loo = sumresidual2Loo + residual2Loo[leaveIndex];

				yObsYBarLoo[leaveIndex] = Math.pow((matrix[leaveIndex][NDesc] - meanObsAct),2);
				sumYObsYBarLoo = sumYObsYBarLoo + yObsYBarLoo[leaveIndex];
				sumYObsLoo = sumYObsLoo + matrix[leaveIndex][NDesc];
				sumYPredLoo = sumYPredLoo + yCalculatedLoo[leaveIndex];
				sumYObs2Loo = sumYObs2Loo + Math.pow(matrix[leaveIndex][NDesc],2);
				sumYPred2Loo = sumYPred2Loo + Math.pow(yCalculatedLoo[leaveIndex],2);
				sumYObsYpredLoo = sumYObsYpredLoo + (yCalculatedLoo[leaveIndex] * matrix[leaveIndex][NDesc]);

				leaveIndex++;
				m++;
			}

			// Q^2 = 1 - PRESS/TSS, where PRESS sums the NComp out-of-sample squared residuals.
			r2PredLoo[S] = 1 - (sumresidual2Loo/sumYObsYBarLoo);
			fout.write(df.format(r2PredLoo[S])+"\n");
		}
		
		double sumR = 0;
		double sumR2 = 0;
		double sumR2PredLoo = 0;
		// The averages cover the random models only, from index 1 on; a shuffleNo of zero gives
		// 0/0, so every average is NaN.
		for(int S = 1; S<=shuffleNo; S++)
		{
			sumR = sumR + r[S];
			sumR2 = sumR2 + r2[S];
			sumR2PredLoo = sumR2PredLoo + r2PredLoo[S];
		}
		double avgR = sumR/(shuffleNo);
		double avgR2 = sumR2/(shuffleNo);
		double avgR2PredLoo = sumR2PredLoo/(shuffleNo);
		// The original R is multiplied by the square root of the original R^2 minus the squared
		// average random R. For example, R^2 = 0.81 and average R = 0.3 give 0.9*sqrt(0.72) ≈
		// 0.7637.
		double cRp2 = Math.sqrt(r2[0])*Math.sqrt((r2[0])-(avgR*avgR));
		fout.write("\nRandom Models Parameters\n");
		// These summary values are written at full double precision, not through df.
		fout.write("\nAverage r :,"+avgR+"\nAverage r^2 :"+","+avgR2+"\nAverage Q^2 :"+","+avgR2PredLoo+"\n\ncRp^2 :"+","+cRp2);
		fout.close();
	}

	/**
	 * Only the response column NDesc is swapped between rows i and j; the descriptors stay in
	 * place.
	 */
	public static void exchange(double[][] a, int i, int j)
	{
		double swap = a[i][NDesc];
		a[i][NDesc] = a[j][NDesc];
		a[j][NDesc] = swap;
	}

	/**
	 * This is a Fisher-Yates shuffle: row i swaps with a row r drawn from [i, NComp-1], so for
	 * NComp = 4 and i = 2, r is 2 or 3. Math.random() stays below 1, so r never reaches NComp.
	 */
	public static void shuffleActCol(double[][] a)
	{
		for (int i = 0; i < NComp; i++)
		{
		   int r = i + (int) (Math.random() * (NComp - i));
		   exchange(a, i, r);
		 }
	}

	/**
	 * Fills row index of finalEq with the column sums of xXiData over NComp rows. The caller must
	 * rebuild xXiData for each index before the call.
	 */
	private static void finalEqs(double[][] xXiData, double[][] finalEq, int index)
	{
		int i,j;
		double sumDesc;
		for (i=0;i<NDescAct;i++)
		{
			sumDesc = 0;
			for (j=0;j<NComp;j++)
				sumDesc = sumDesc + xXiData[j][i];
			finalEq[index][i] = sumDesc;
		}
	}
	
	/**
	 * Gauss-Jordan inversion of a matrix of the given order, run on the augmented block [A | I] of
	 * width 2*order.
	 */
	private static double [][] inverseMatrix(double [][] matrixToInv, int order)
	{	
		int i, j, k;
		double temp ;
		int width = 2 * order;
		double [][] inverseMatrix = new double[width][width];
		for (i = 0; i < order; i++)
		{
			for (j = 0; j < width; j++)
				inverseMatrix[i][j] = 0;
		}
	    //copy matrix
	    for (i = 0; i< order; i++)
	    	for(j=0; j< order; j++)
	    		inverseMatrix[i][j] = matrixToInv[i][j];
	    //append unity matrix
	    for(i = 0; i < order; i++)
	    {
			for(j = 0; j < width; j++)
			{
				if(j == i + order)
					inverseMatrix[i][j] = 1;
			}
	    }
	   // one upward pass swapping neighbouring rows when the lower one has the larger first element
		for(i = order - 1; i >0; i--)
						{
			if(inverseMatrix[i-1][0] < inverseMatrix[i][0])
			{
				for(j=0; j < width; j++)
				{
					temp = inverseMatrix[i][j];
					inverseMatrix[i][j] = inverseMatrix[i-1][j];
					inverseMatrix[i-1][j] = temp;	
				}
			}
		}
		//make unity matrix at first half of the big matrix
		for(i = 0; i < order; i ++)
			for(j = 0; j < width; j++)
				if(j != i)
				{	
		    		// For pivot i, column i is eliminated from every other row, and NaN entries
		    		// are reset to zero first.
		    		if (Double.isNaN(inverseMatrix[i][i]))
		    			inverseMatrix[i][i] = 0;

					if (Double.isNaN(inverseMatrix[j][i]))
		    			inverseMatrix[j][i] = 0;

					// j runs over all 2*order rows; rows from order upward stay zero, so their
					// multiplier is zero.
					temp = inverseMatrix[j][i] / inverseMatrix[i][i];

					// A zero pivot gives Infinity or NaN; these checks turn every such case into a
					// zero multiplier, so that column is left as it is instead of spreading
					// non-finite values.
					if (Double.isNaN(temp))
		    			temp = 0;

					if (inverseMatrix[j][i] != 0 && inverseMatrix[i][i] ==0)
						temp = 0;

					if (inverseMatrix[j][i] == 0 &&  inverseMatrix[i][i] ==0)
						temp = 0;

					for(k=0; k < width; k++)
						inverseMatrix[j][k] = inverseMatrix[j][k] - inverseMatrix[i][k]*temp;
				}

		//divide every row by its diagonal element
		for(i = 0; i < order; i++)
		{
			// Dividing each row by its diagonal turns the left block into the identity and the
			// right block into the inverse. A zero diagonal makes every entry of that row zero.
			temp = inverseMatrix[i][i];
			for(j= 0; j < width; j++)
			{
				inverseMatrix[i][j] = inverseMatrix[i][j]/temp;
				if (inverseMatrix[i][j] != 0 && temp ==0)
					inverseMatrix[i][j] = 0;

				if (inverseMatrix[i][j] == 0 && temp ==0)
					inverseMatrix[i][j] = 0;
			}
		}
	    return inverseMatrix;
	}
	/**
	 * Works like finalEqs but sums over the NComp - 1 rows of the leave-one-out arrays.
	 */
	private static void finalEqsLoo(double[][] xXiData, double[][] finalEq, int index)
	{
		int i,j;
		double sumDesc;
		for (i=0;i<NDescAct;i++)
		{
			sumDesc = 0;
			for (j=0;j<NComp-1;j++)
				sumDesc = sumDesc + xXiData[j][i];
			finalEq[index][i] = sumDesc;
		}
	}
}
