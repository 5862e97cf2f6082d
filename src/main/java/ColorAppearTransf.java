/*
 * Builds an abstract ICC profile whose AToB0 lookup table sends XYZ colours through a reduced
 * colour appearance model. Each grid colour goes forward to lightness and opponent values under
 * one fixed viewing white. It then comes back to XYZ under a white adapted toward a
 * caller-supplied viewing colour, and a von Kries step carries it to the D50 white given in
 * setModelValue. getProfile drives the work in order: SetMatrix fills the shared static matrices,
 * then SetForwardParameters and SetBackwardParameters derive the fwd_ and bwd_ fields from
 * conditions set just before each. Only after that does the CLUT loop call setModelValue for each
 * node and pack the results by hand as big-endian fixed-point bytes.
 */
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;

public class ColorAppearTransf {
	// CIECAM02 - 2° Observer
	double fwd_whiteYxy[] = new double[3];
	double fwd_whiteXYZ[] = new double[3];
	double fwd_whiteXYZn[] = new double[3];
	double fwd_RGBw[] = new double[3];
	double fwd_XYZn[] = new double[3];
	double fwd_RGBwc[] = new double[3];
	double fwd_RGBwp[] = new double[3];
	double fwd_RGBwa[] = new double[3];
	double fwd_Aw;
	double fwd_p;
	double fwd_k;
	double fwd_Nbb;
	double fwd_Ncb;
	double fwd_z;
	double fwd_Fl;
	double fwd_n;
	double fwd_La;
	double fwd_Yb;
	double fwd_c;
	double fwd_Nc;
	double fwd_Fll;
	double fwd_F;
	double fwd_D;

	/**
	 * Shared by every instance and filled only by SetMatrix; until that runs they are all zero.
	 */
	static double Mb[][] = new double[3][3];
	static double invMb[][] = new double[3][3];

	static double Mh[][] = new double[3][3];
	static double invMh[][] = new double[3][3];

	/**
	 * bwd_ fields mirror the fwd_ set for BackwardJab_to_XYZ and are filled by
	 * SetBackwardParameters.
	 */
	double bwd_whiteYxy[] = new double[3];
	double bwd_whiteXYZ[] = new double[3];
	double bwd_whiteXYZn[] = new double[3];
	double bwd_RGBw[] = new double[3];
	double bwd_XYZn[] = new double[3];
	double bwd_RGBwc[] = new double[3];
	double bwd_RGBwp[] = new double[3];
	double bwd_RGBwa[] = new double[3];
	double bwd_Aw;
	double bwd_p;
	double bwd_k;
	double bwd_Nbb;
	double bwd_Ncb;
	double bwd_z;
	double bwd_Fl;
	double bwd_n;
	double bwd_La;
	double bwd_Yb;
	double bwd_c;
	double bwd_Nc;
	double bwd_Fll;
	double bwd_F;
	double bwd_D;

	// Jab = [Lightness,red-green,yellow-blue]
	private void ForwardXYZ_to_Jab (double XYZ[], double Jab[]) {
		double XYZ100[] = new double[3];
		double RGB[] = new double[3];
		double RGBc[] = new double[3];
		double TRGB100[] = new double[3];
		double TRGB[] = new double[3];
		double RGBp[] = new double[3];
		double RGBa[] = new double[3];

		// Scaling to unit Y here and multiplying by XYZ[1] after adaptation keeps adaptation
		// independent of brightness. A zero Y gives all zeros, which trace to RGBa = 1, a = b = 0
		// and J = 0, since 2+1+0.05-3.05 is zero.
		if (XYZ[1]!=0) {
			for (int i=0;i<3;i++) XYZ100[i] = XYZ[i]/XYZ[1];
		} else {
			for (int i=0;i<3;i++) XYZ100[i] = 0;
		}

		molt_mat_riga_3x3(Mb, XYZ100, RGB);
		
		// Partial scaling by the white's response: D = 1 divides fully by it, D = 0 leaves the
		// channel unchanged.
		RGBc[0] = RGB[0] *(fwd_D *(1/fwd_RGBw[0]) + 1-fwd_D);
		RGBc[1] = RGB[1] *(fwd_D *(1/fwd_RGBw[1]) + 1-fwd_D);

		// The blue channel uses the exponent fwd_p on its absolute value; the sign of a negative
		// RGB[2] is restored after it, as the backward pass does.
		RGBc[2] = Math.pow(Math.abs(RGB[2]),fwd_p) * (fwd_D *(1/Math.pow(fwd_RGBw[2],fwd_p)) + 1-fwd_D); // per soluzione negativa
		if (RGB[2] < 0) RGBc[2] = -1 * Math.abs(RGBc[2]);

		for (int i=0;i<3;i++) TRGB100[i] = RGBc[i] * XYZ[1];
	
		molt_mat_riga_3x3(invMb, TRGB100, TRGB);
	
		molt_mat_riga_3x3(Mh, TRGB, RGBp);
	
		// Compression with results between 1 and 41, and exactly 1 for a zero response. A negative
		// RGBp makes Math.pow return NaN, which setModelValue replaces with its input.
		for (int i=0; i<3; i++) RGBa[i] = 40*Math.pow((fwd_Fl*RGBp[i])/100,0.73)/(Math.pow((fwd_Fl*RGBp[i])/100,0.73)+2)+1;
	
		// Opponent differences of the compressed channels; equal channels give zero for both a and
		// b.
		Jab[1] = RGBa[0] - (12 * RGBa[1])/11 + (RGBa[2]/11);
		Jab[2] = 1.0/9.0*(RGBa[0] + RGBa[1] - 2*RGBa[2]);
	
		// J is the achromatic sum relative to the white's Aw, raised to c*z. With getProfile's
		// values c*z = 0.69*1.4 = 0.966, and the white itself gives J = 100.
		Jab[0] = 100*Math.pow(((2*RGBa[0]+RGBa[1]+0.05*RGBa[2]-3.05)*fwd_Nbb)/fwd_Aw,(fwd_c*fwd_z));
	}

	// inverse of ForwardXYZ_to_Jab, using the bwd_ viewing conditions
    private void BackwardJab_to_XYZ (double Jab[],double XYZ[]) {
		
		double RGBp[] = new double[3];
		double RGBa[] = new double[3];
		double RGBc[] = new double[3];
		double TRGB[] = new double[3];
		double XYZ100[] = new double[3];
		double TRGB100[] = new double[3];

		// Inverts the J power law to recover the achromatic value under the backward conditions.
		double a = bwd_Aw* Math.pow(Jab[0]/100,(1/(bwd_c*bwd_z)));
		// The three coefficient rows solve the forward method's achromatic, a and b equations for
		// RGBa.
		RGBa[0] = 0.32786885245901637*((a/bwd_Nbb)+3.05)+ 0.32145402708481824*Jab[1]+0.20527441197434068*Jab[2];
		RGBa[1] = 0.32786885245901637*((a/bwd_Nbb)+3.05)-0.6350677120456165*Jab[1]-0.18602993585174626*Jab[2];
		RGBa[2] = 0.32786885245901637*((a/bwd_Nbb)+3.05)-0.15680684248039914*Jab[1]-4.490377761938702*Jab[2];
		for (int i=0; i<3; i++) {
			// Inverts 40x/(x+2)+1 through x = 2(RGBa-1)/(41-RGBa); below 1 the mirrored form gives
			// a negative response, and RGBa = 1 gives 0.
			if (RGBa[i] < 1) {
				RGBp[i] = -100*Math.pow((2-(2*RGBa[i]))/(39+RGBa[i]),(1/0.73));
			} else {
		 		RGBp[i] = 100*Math.pow(((2*RGBa[i])-2)/(41-RGBa[i]),(1/0.73));
			}
		}
		
		// Removes the Fl factor that the forward compression applied.
		for (int i=0;i<3;i++) RGBc[i] = RGBp[i]/bwd_Fl;

		molt_mat_riga_3x3(invMh, RGBc, TRGB);
		
		molt_mat_riga_3x3(Mb, TRGB, RGBc);
		
		// YY uses weights close to invMb's middle row, so it is the luminance of the adapted
		// responses; dividing by it normalises the way the forward pass divides by XYZ[1].
		double YY = 0.43231*RGBc[0]+0.51836*RGBc[1]+0.04929*RGBc[2];
		
		// Undoes the partial adaptation; for D = 1 this multiplies by the white's response.
		TRGB[0] = (RGBc[0]/YY)/(bwd_D/bwd_RGBw[0] + 1-bwd_D);
		TRGB[1] = (RGBc[1]/YY)/(bwd_D/bwd_RGBw[1] + 1-bwd_D);

		// Blue takes the 1/p root of the absolute value, and the sign is restored on the next
		// line.
		TRGB[2] = Math.pow(Math.abs(RGBc[2]/YY) /(bwd_D/Math.pow(bwd_RGBw[2],bwd_p) + 1-bwd_D), (1/bwd_p));
		if (RGBc[2]/YY < 0) TRGB[2] = -1 * Math.abs(TRGB[2]); // per soluzione negativa

		double YY2 = (0.43231*TRGB[0]*YY+0.51836*TRGB[1]*YY+0.04929*TRGB[2]*YY);
		TRGB100[0] = (TRGB[0]*YY);
		TRGB100[1] = (TRGB[1]*YY);
		// Blue is further divided by (YY2/YY)^(1/p-1), where YY2 is the luminance after
		// unadapting.
		TRGB100[2] = (TRGB[2]*YY) / Math.pow(YY2/YY, (1/bwd_p-1));

		molt_mat_riga_3x3(invMb, TRGB100, XYZ);
	}

	/**
	 * Inverts CIELAB with the plain cube law and no linear segment near black. For example, L = 50
	 * with a = b = 0 gives fY = 66/116 ≈ 0.569 and Y ≈ 18.4 for a white of Y 100; negative results
	 * are clamped to zero.
	 */
	private void Lab_to_XYZ (double Lab[],double XYZ[], double Yxy_wp[]) {
		double XYZ_w[] = new double[3];
		Yxy_to_XYZ(Yxy_wp,XYZ_w);
		
		double pow3fY = Math.pow((Lab[0]+16) / 116,3);
		double fY = Math.pow(pow3fY,1/3.0);
		double fX = Lab[1] / 500 + fY;
		double fZ = fY - Lab[2] / 200;

		double pow3fX = Math.pow(fX,3);
		double pow3fZ = Math.pow(fZ,3);

		XYZ[0] = pow3fX * XYZ_w[0];
		XYZ[1] = pow3fY * XYZ_w[1];
		XYZ[2] = pow3fZ * XYZ_w[2];

		if (XYZ[0]<0) XYZ[0]=0;
		if (XYZ[1]<0) XYZ[1]=0;
		if (XYZ[2]<0) XYZ[2]=0;
	}

 

	/**
	 * Applies the same steps as SetForwardParameters to the bwd_ conditions that getProfile sets
	 * just before the call.
	 */
	private void SetBackwardParameters () {
		double TXYZ100[] = new double[3];
		double TRGB100[] = new double[3];
		// calculate bwd_whiteXYZ from bwd_whiteYxy definition
		Yxy_to_XYZ(bwd_whiteYxy, bwd_whiteXYZ);

		// bwd_D = -1: derive D from bwd_F and bwd_La
		if ( bwd_D == -1) {	
   			bwd_D = bwd_F - bwd_F / (1 + 2*Math.pow(bwd_La,0.25) + (bwd_La*bwd_La)/300);
		}

		// XYZn=XYZ(Yxy)/Y	
		for (int i=0; i<3; i++) bwd_whiteXYZn[i] = bwd_whiteXYZ[i] /  bwd_whiteXYZ[1];

		// RGB = MatMb * XYZn
		molt_mat_riga_3x3(Mb, bwd_whiteXYZn, bwd_RGBw);

		// p is the blue exponent that both passes use, taken from the white's blue response; a
		// blue response of 1 gives p = 1.
		bwd_p = Math.pow(bwd_RGBw[2], 0.0834);

		// RGB chromatic adaption of the white
		bwd_RGBwc[0] = bwd_RGBw[0] * (bwd_D * (1 / bwd_RGBw[0]) + 1 - bwd_D);
		bwd_RGBwc[1] = bwd_RGBw[1] * (bwd_D * (1 / bwd_RGBw[1]) + 1 - bwd_D);
		bwd_RGBwc[2] = Math.pow(Math.abs(bwd_RGBw[2]),bwd_p) * (bwd_D * (1 / Math.pow(bwd_RGBw[2],bwd_p)) + 1 - bwd_D);

		// k = 1/(5*La + 1)
		bwd_k = 1/(5*bwd_La + 1);

		// Fl = (0.2*(k^4)*(5*La)) + (0.1 * (1 - (k^4))^2) * (5*La)^(1/3)
		bwd_Fl = (0.2*(Math.pow(bwd_k,4)) * 5 * bwd_La) + (0.1 * Math.pow((1 - Math.pow(bwd_k,4)), 2) * Math.pow(5*bwd_La,(double)1/3));

	 	// n = Yb / Yw
		bwd_n = bwd_Yb / bwd_whiteXYZ[1];

		bwd_Nbb = bwd_Ncb = 0.725 * Math.pow((1/bwd_n),0.2);

	 	// z = 1 + Fll * n^0.5
		bwd_z = 1 + (bwd_Fll * (Math.pow(bwd_n,0.5)));

		for (int i=0; i<3; i++) TXYZ100[i] = bwd_RGBwc[i] * bwd_whiteXYZ[1];
		molt_mat_riga_3x3(invMb, TXYZ100, TRGB100);

		molt_mat_riga_3x3(Mh, TRGB100, bwd_RGBwp);

		// RGBwa = 40*((Fl*RGBwp/100).^0.73)/(((Fl*RGBwp/100).^0.73) + 2) + 1
		for (int i=0; i<3; i++) bwd_RGBwa[i] = 40 * Math.pow(((bwd_Fl * bwd_RGBwp[i]) / 100),0.73) / (Math.pow(((bwd_Fl * bwd_RGBwp[i]) / 100),0.73) + 2) + 1; 

		// White Aw = (2*RGBwa(1)+RGBwa(2)+(1/20)*RGBwa(3)-3.05)*Nbb
		bwd_Aw =  (2*bwd_RGBwa[0] + bwd_RGBwa[1] + 0.05*bwd_RGBwa[2] - 3.05) * bwd_Nbb;
	}

	private void SetForwardParameters () {
		double TXYZ100[] = new double[3];
		double TRGB100[] = new double[3];
		// calculate fwd_whiteXYZ from fwd_whiteYxy definition
		Yxy_to_XYZ(fwd_whiteYxy, fwd_whiteXYZ);

		// fwd_D = -1: derive D from fwd_F and fwd_La
		if ( fwd_D == -1) {	
			// With F = 1 and La = 4, 4^0.25 ≈ 1.414, so the divisor is 1 + 2.828 + 16/300 ≈ 3.882
			// and D ≈ 0.742. The result overwrites the -1, so getProfile resets fwd_D before each
			// call.
			fwd_D = fwd_F - fwd_F / (1 + 2*Math.pow(fwd_La,0.25) + (fwd_La*fwd_La)/300);
		}

		// XYZn=XYZ(Yxy)/Y	
		for (int i=0; i<3; i++) fwd_whiteXYZn[i] = fwd_whiteXYZ[i] /  fwd_whiteXYZ[1];

		// RGB = MatMb * XYZn
		molt_mat_riga_3x3(Mb, fwd_whiteXYZn, fwd_RGBw);

		fwd_p = Math.pow(fwd_RGBw[2], 0.0834);

		// RGB chromatic adaption of the white
		fwd_RGBwc[0] = fwd_RGBw[0] * (fwd_D * (1 / fwd_RGBw[0]) + 1 - fwd_D);
		fwd_RGBwc[1] = fwd_RGBw[1] * (fwd_D * (1 / fwd_RGBw[1]) + 1 - fwd_D);
		// With D = 1 the white maps to exactly 1 in each channel; for red, RGBw·(1/RGBw) = 1.
		fwd_RGBwc[2] = Math.pow(Math.abs(fwd_RGBw[2]),fwd_p) * (fwd_D * (1 / Math.pow(fwd_RGBw[2],fwd_p)) + 1 - fwd_D);

		// k = 1/(5*La + 1)
		fwd_k = 1/(5*fwd_La + 1);

		// Fl = (0.2*(k^4)*(5*La)) + (0.1 * (1 - (k^4))^2) * (5*La)^(1/3)
		fwd_Fl = (0.2*(Math.pow(fwd_k,4)) * 5 * fwd_La) + (0.1 * Math.pow((1 - Math.pow(fwd_k,4)), 2) * Math.pow(5*fwd_La,(double)1/3));

	 	// n = Yb / Yw
		fwd_n = fwd_Yb / fwd_whiteXYZ[1];

		// With La = 4 the lines above give k = 1/21 and Fl ≈ 0.1*20^(1/3) ≈ 0.271. Yb = 16 against
		// a white Y of 100 gives n = 0.16 and Nbb = 0.725*6.25^0.2 ≈ 1.046, and the next step
		// gives z = 1.4. The conversions read only Nbb.
		fwd_Nbb = fwd_Ncb = 0.725 * Math.pow((1/fwd_n),0.2);

	 	// z = 1 + Fll * n^0.5
		fwd_z = 1 + (fwd_Fll * (Math.pow(fwd_n,0.5)));

		// Sends the adapted white along the same invMb and Mh path each colour takes in
		// ForwardXYZ_to_Jab, so Aw is what a colour equal to the white produces.
		for (int i=0; i<3; i++) TXYZ100[i] = fwd_RGBwc[i] * fwd_whiteXYZ[1];
		molt_mat_riga_3x3(invMb, TXYZ100, TRGB100);

		molt_mat_riga_3x3(Mh, TRGB100, fwd_RGBwp);

		// RGBwa = 40*((Fl*RGBwp/100).^0.73)/(((Fl*RGBwp/100).^0.73) + 2) + 1
		for (int i=0; i<3; i++) fwd_RGBwa[i] = 40 * Math.pow(((fwd_Fl * fwd_RGBwp[i]) / 100),0.73) / (Math.pow(((fwd_Fl * fwd_RGBwp[i]) / 100),0.73) + 2) + 1; 

		// White Aw = (2*RGBwa(1)+RGBwa(2)+(1/20)*RGBwa(3)-3.05)*Nbb
		fwd_Aw =  (2*fwd_RGBwa[0] + fwd_RGBwa[1] + 0.05*fwd_RGBwa[2] - 3.05) * fwd_Nbb;
	}


	/**
	 * Stores each inverse as literal values to four or five decimals rather than computing it;
	 * must run before either Set*Parameters method.
	 */
	private void SetMatrix () {
		// RGB = Mb*XYZ
		Mb[0][0] = 0.8951;
		Mb[0][1] = 0.2664;
		Mb[0][2] = -0.1614;
		
		Mb[1][0] = -0.7502; 
		Mb[1][1] = 1.7135;   
		Mb[1][2] = 0.0367;  
		
		Mb[2][0] = 0.0389; 
		Mb[2][1] = -0.0685;   
		Mb[2][2] = 1.0296;

		invMb[0][0] = 0.987;
		invMb[0][1] = -0.1471;
		invMb[0][2] = 0.16;
		
		invMb[1][0] = 0.4323;
		invMb[1][1] = 0.5184;
		invMb[1][2] = 0.0493;  
		
		invMb[2][0] = -0.0085; 
		invMb[2][1] = 0.04;
		invMb[2][2] = 0.9685;

		// RGBp = Mh*XYZ
		Mh[0][0] = 0.38971;
		Mh[0][1] = 0.68898;
		Mh[0][2] = -0.07868;
		
		Mh[1][0] = -0.22981;
		Mh[1][1] = 1.18340;
		Mh[1][2] = 0.04641;
		
		Mh[2][0] = 0;
		Mh[2][1] = 0;
		Mh[2][2] = 1;

		invMh[0][0] = 1.9102;
		invMh[0][1] = -1.1121;
		invMh[0][2] = 0.2019;
		
		invMh[1][0] = 0.371;
		invMh[1][1] = 0.6291;
		invMh[1][2] = 0;  
		
		invMh[2][0] = 0;
		invMh[2][1] = 0;
		invMh[2][2] = 1;
	}

	/**
	 * Builds a local Mh that hides the static one and inverts it with inv_3x3 on every call. Each
	 * LMS channel is multiplied by To/From, so equal whites return XYZ up to rounding; a zero
	 * FromLMS channel makes that ratio infinite.
	 */
	public void VonKriesTransform (double[] XYZ,double[] XYZg,double[] FromXYZ100,double[] ToXYZ100)
	{
		// scales XYZ by the LMS ratio of the destination white to the source white
	
		double LMS[] = new double[3];
		double FromLMS[] = new double[3];
		double ToLMS[] = new double[3];

		double Mh[][] = new double[3][3];
		Mh[0][0] = 0.4;
		Mh[0][1] = 0.708;
		Mh[0][2] = -0.081;
		
		Mh[1][0] = -0.226;
		Mh[1][1] = 1.165;
		Mh[1][2] = 0.046;
		
		Mh[2][0] = 0;
		Mh[2][1] = 0;
		Mh[2][2] = 0.918;

		double invMh[][] = new double[3][3];
		inv_3x3(Mh,invMh);
	
		molt_mat_riga(Mh,ToXYZ100,ToLMS,3,3);  				// LMS = Mh*XYZ;
		molt_mat_riga(Mh,FromXYZ100,FromLMS,3,3);
		molt_mat_riga(Mh,XYZ,LMS,3,3);
		for (int u=0;u<3;u++) LMS[u]=LMS[u]*(ToLMS[u] / FromLMS[u]);
		molt_mat_riga(invMh,LMS,XYZg,3,3);
	} 

	/**
	 * Takes per-channel cube roots against the white from Yxy_wp, with no linear segment; negative
	 * ratios become 0 and L is clamped at 0. The white itself gives ratios of 1, so L = 100 and a
	 * = b = 0.
	 */
	private void XYZ_to_Lab (double[] XYZ,double[]Lab,double[] Yxy_wp)
	{
		double XYZ_w[] = new double[3];
		double XYZn[] = new double[3];
		double fXYZn[] = new double[3];
		Yxy_to_XYZ(Yxy_wp,XYZ_w);
	
		for (int i=0;i<3;i++) XYZn[i] = XYZ[i] / XYZ_w[i];

		for (int i=0;i<3;i++) {
			if (XYZn[i]>=0) {
				fXYZn[i] = Math.pow(XYZn[i],(1/3.0));
			} else {
				fXYZn[i] = 0;
			}
		}

		Lab[0] = 116 * fXYZn[1] - 16; 
		Lab[1] = 500 * (fXYZn[0] - fXYZn[1]); 
		Lab[2] = 200 * (fXYZn[1] - fXYZn[2]);
		if (Lab[0]<0) Lab[0]=0;
	}

	/**
	 * An all-zero XYZ returns zeros instead of dividing by a zero sum.
	 */
	private void XYZ_to_Yxy (double XYZ[],double Yxy[])
	{
		if (XYZ[0]==0 && XYZ[1]==0 && XYZ[2]==0) {
			Yxy[0] = 0;
			Yxy[1] = 0;
			Yxy[2] = 0;
		} else {
			Yxy[0] = XYZ[1];
			Yxy[1] = XYZ[0] / (XYZ[0]+XYZ[1]+XYZ[2]);
			Yxy[2] = XYZ[1] / (XYZ[0]+XYZ[1]+XYZ[2]);
		}
	}

	/**
	 * Y = 0 gives black whatever x and y are. For Y = 100, x = 0.3458 and y = 0.3585, the forward
	 * white, this yields X ≈ 96.46 and Z ≈ 82.48.
	 */
	private void Yxy_to_XYZ (double Yxy[],double XYZ[])
	{
		if (Yxy[0]==0) {
			XYZ[0] = 0;
			XYZ[1] = 0;
			XYZ[2] = 0;
		} else {
			XYZ[0] = (Yxy[1] / Yxy[2]) * Yxy[0];
			XYZ[1] = Yxy[0];
			XYZ[2] = ((1 - Yxy[1] - Yxy[2]) / Yxy[2]) * Yxy[0];
		}
		if (XYZ[0]<0) XYZ[0]=0;
		if (XYZ[1]<0) XYZ[1]=0;
		if (XYZ[2]<0) XYZ[2]=0;
	}

	/**
	 * Adjugate over determinant; double division makes a singular matrix give infinite or NaN
	 * entries rather than an exception.
	 */
	private void inv_3x3(double m[][], double minv[][]) { 
		double det = m[0][0]*(m[1][1]*m[2][2]-m[1][2]*m[2][1]) -
					 m[0][1]*(m[1][0]*m[2][2]-m[1][2]*m[2][0]) +
					 m[0][2]*(m[1][0]*m[2][1]-m[1][1]*m[2][0]);

		// create the adjoint matrix, divided by the determinant
			
		minv[0][0] = (m[1][1]*m[2][2]-m[1][2]*m[2][1])/det;
		minv[0][1] = -(m[0][1]*m[2][2]-m[0][2]*m[2][1])/det;
		minv[0][2] = (m[0][1]*m[1][2]-m[0][2]*m[1][1])/det;
		minv[1][0] = -(m[1][0]*m[2][2]-m[1][2]*m[2][0])/det;
		minv[1][1] = (m[0][0]*m[2][2]-m[0][2]*m[2][0])/det;
		minv[1][2] = -(m[0][0]*m[1][2]-m[0][2]*m[1][0])/det;
		minv[2][0] = (m[1][0]*m[2][1]-m[1][1]*m[2][0])/det;
		minv[2][1] = -(m[0][0]*m[2][1]-m[0][1]*m[2][0])/det;
		minv[2][2] = (m[0][0]*m[1][1]-m[0][1]*m[1][0])/det;

	}
 
	/**
	 * Scales both inputs to unit Y, with alpha adding a small share of the white to the stimulus,
	 * then mixes 0.6 of the stimulus with 0.4 of the white in Mh space. If XYZ equals XYZ_w, the
	 * result is about 100 times the unit-Y white. Reads the static Mh, so SetMatrix must run
	 * first.
	 */
	void compute_adapted_white_point (double[] XYZ,double[] XYZ_w, double[] XYZ_wn) { 
        double alpha = 0.04;        // (cost point for chromatic adaption transform)
		double Nv = 0.6;
		double uv[] = new double[3];
		double uw[] = new double[3];
		double uvs[] = new double[3];
		double uws[] = new double[3];
		double Vs[] = new double[3];

		// alpha keeps the ratio finite when XYZ[1] is zero, as long as XYZ_w[1] is non-zero.
		for (int u=0;u<3;u++) uv[u] = (XYZ[u] + alpha * XYZ_w[u]) / (XYZ[1] + alpha * XYZ_w[1]);
		for (int u=0;u<3;u++) uw[u] = XYZ_w[u] / XYZ_w[1];

		molt_mat_riga_3x3(Mh,uv,uvs);
		molt_mat_riga_3x3(Mh,uw,uws);
		for (int u=0;u<3;u++) Vs[u] = Nv * uvs[u] + (1-Nv) * uws[u];
		molt_mat_riga_3x3(invMh,Vs,XYZ_wn);
		for (int u=0;u<3;u++) XYZ_wn[u] = 100*XYZ_wn[u];
	} 

	/**
	 * whiteXYZ_i is the stimulus and viewingXYZ_i the white for compute_adapted_white_point; only
	 * the adapted result's chromaticity reaches the backward white, since its Y is forced to 100.
	 */
	public ICC_Profile getProfile (double[] whiteXYZ_i,double[] viewingXYZ_i)
	{
		byte sig[] = new byte[4];
		double whiteD50[] = new double[3];
		double whiteI[] = new double[3];
		double whiteI_a[] = new double[3];

		SetMatrix();

		XYZ_to_Yxy(whiteXYZ_i,whiteD50);
		compute_adapted_white_point(whiteXYZ_i,viewingXYZ_i,whiteI_a);
		XYZ_to_Yxy(whiteI_a,whiteI);

		// CIECAM02 viewing conditions

		fwd_whiteYxy[0] = 100;
		fwd_whiteYxy[1] = 0.3458;		// PCS white
		fwd_whiteYxy[2] = 0.3585;		// PCS white
		fwd_La = 4;
		fwd_Yb = 16.0;
		fwd_c = 0.69;
		fwd_Nc = 1;
		fwd_Fll = 1.0;
		fwd_F = 1.0;
		fwd_D = -1;

		SetForwardParameters();
		
		bwd_whiteYxy[0] = 100;
		bwd_whiteYxy[1] = whiteI[1];
		bwd_whiteYxy[2] = whiteI[2];
		bwd_La = 4.0;
		bwd_Yb = 16.0;
		bwd_c = 0.69;
		bwd_Nc = 1;
		bwd_Fll = 1;
		bwd_F = 1;
		bwd_D = -1;

		SetBackwardParameters();

		// Builds a separate profile from the bytes of the platform CIEXYZ profile; setData then
		// edits it.
		ICC_Profile user = ICC_Profile.getInstance(ICC_Profile.getInstance(ColorSpace.CS_CIEXYZ).getData());

		// The header's fields are byte offsets into the header, which is written back as a whole.
		byte head[] = user.getData(ICC_Profile.icSigHead);
		// Marks the profile abstract, with XYZ as both its data space and its connection space.
		sig[0] = 'a';sig[1] = 'b';sig[2] = 's';sig[3] = 't';
		System.arraycopy(sig,0,head,ICC_Profile.icHdrDeviceClass,4);
		sig[0] = 'X';sig[1] = 'Y';sig[2] = 'Z';sig[3] = ' ';
		System.arraycopy(sig,0,head,ICC_Profile.icHdrColorSpace,4);
		System.arraycopy(sig,0,head,ICC_Profile.icHdrPcs,4);
		user.setData(ICC_Profile.icSigHead,head);

		// Changing size changes len, power_c and offout together; 16 gives 4096 nodes.
		int size = 16;		// number of grid points per CLUT channel
	
		// type 'mft2' (0x6d667432)
		// inputChan (3), outputChan(3), gridPoints(16), padding
		// matrix (s15Fixed16Number[9])
		// inputTables (uint16Number[i = inputChannels * intputEntries])
		// clut (uint16Number[o = (gridPoints inputChannels) * outputChannels])
		// outputTables (uint16Number[outputChannels * outputEntries])


		int len = 52 + 6 * 256 + 6 * ((int)Math.pow(size, 3)) + 6 * 256;
		// With size 16: 52 + 1536 + 6*4096 + 1536 = 27700 bytes, each CLUT node holding three
		// 2-byte outputs.
		byte data[] = new byte[len];				// header(52) + input tables + clut + output tables
			
		// Tag signature, four reserved zero bytes, then 3 inputs, 3 outputs, the grid size and a
		// padding byte.
		data[0] = (byte)'m'; data[1] = (byte)'f'; data[2] = (byte)'t'; data[3] = (byte)'2';		
		data[4] = 0; data[5] = 0; data[6] = 0; data[7] = 0;					// long = 4 byte (32 bit)
		data[8] = 3; data[9] = 3;	data[10] = (byte)size; data[11] = 0;
	
		// [12..47] matrix: s15Fixed16Number (rows), identity
		write_s15Fixed16Number(1,data,12);
		// Offsets 12, 28 and 44 are entries 0, 4 and 8 of the nine 4-byte values, the diagonal;
		// the others stay zero from array creation.
		write_s15Fixed16Number(1,data,28);
		write_s15Fixed16Number(1,data,44);

		// Two big-endian uint16 counts: bytes 1,0 mean 256 input-table entries, and likewise 256
		// output-table entries.
		data[48] = 1; data[49] = 0; data[50] = 1; data[51] = 0;

		int offhead = 52;
		// Each table entry is n*65535/255 plus 0.5, then truncated: n = 1 gives 257 and n = 255
		// gives 65535, a straight identity curve.
		int offin = offhead;

		// input tables: 3 linear curves of 256 uint16 entries
		for (int n=0;n<256;n++) write_uInt16Number((n*(double)0xFFFF)/(double)0xFF + 0.5D,data,offin + n*2);
		offin += 256*2;
		for (int n=0;n<256;n++) write_uInt16Number((n*(double)0xFFFF)/(double)0xFF + 0.5D,data,offin + n*2);
		offin += 256*2;
		for (int n=0;n<256;n++) write_uInt16Number((n*(double)0xFFFF)/(double)0xFF + 0.5D,data,offin + n*2);
		offin += 256*2;

		int offclut = offin;

		// CLUT (gridPoints^inputChan) * outputChan
		double temp[] = new double[3];
		double out[] = new double[3];
		int power_c = (int)Math.pow(size,3);				// 16^3 = 4096 grid nodes
		double maxGridIndex = size - 1;				// divisor mapping a grid index to 0..1
		// r varies slowest and b fastest: n = 273 gives r = g = b = 1 and inputs of 1/15 each.
		for (int n=0;n<power_c;n++) {
			int r = n / (size*size);
			int g = (n - r*size*size) / size;
			int b = n - r*size*size - g*size;
			temp[0] = r / maxGridIndex;
			temp[1] = g / maxGridIndex;
			temp[2] = b / maxGridIndex;
			// setModelValue scales temp in place, which is harmless because temp is refilled on
			// each pass.
			setModelValue(temp,out);
			// Only the upper bound is clamped here, since setModelValue already maps negative
			// results to 0; 1 becomes 65535 after the +0.5 truncation.
			if (out[0]>1) out[0] = 1;
			if (out[1]>1) out[1] = 1;
			if (out[2]>1) out[2] = 1;
			write_uInt16Number(((out[0]*0xFFFF)+0.5D),data,offclut + 3 * 2 * n);
			write_uInt16Number(((out[1]*0xFFFF)+0.5D),data,offclut + 3 * 2 * n + 2);
			write_uInt16Number(((out[2]*0xFFFF)+0.5D),data,offclut + 3 * 2 * n + 4);
		}

		// Output tables start after the 6*size^3 CLUT bytes.
		int offout = offclut + (6 * ((int)Math.pow(size, 3)));

		// output tables: 3 linear curves of 256 uint16 entries
		for (int n=0;n<256;n++) write_uInt16Number((n*(double)0xFFFF)/(double)0xFF + 0.5D,data,offout + n*2);
		offout += 256*2;
		for (int n=0;n<256;n++) write_uInt16Number((n*(double)0xFFFF)/(double)0xFF + 0.5D,data,offout + n*2);
		offout += 256*2;
		for (int n=0;n<256;n++) write_uInt16Number((n*(double)0xFFFF)/(double)0xFF + 0.5D,data,offout + n*2);
	
		// Stored as the AToB0 tag of the profile returned.
		user.setData(ICC_Profile.icSigAToB0Tag,data);

		return user;
	}

	/**
	 * Turns one grid point into a table value: scale to 0..100, run the forward and backward
	 * conversions, then adapt from the backward white to the fixed target white.
	 */
	private void setModelValue (double[] in, double[] out) 
	{
		// in = CLUT input values (0..1), scaled in place
		// out = CLUT output values (0..1)

		for (int i=0;i<3;i++) in[i] = in[i]*100;
		// Kept so that a failed round trip can fall back to the input colour.
		double unchanged[] = {in[0], in[1], in[2]};
		// The same offsets are removed after the round trip, so only the model's change remains,
		// and Y never reaches the forward step as 0.
		in[0] = in[0] + 0.196445;
		in[1] = in[1] + 0.203718;
		in[2] = in[2] + 0.168089;

		double Jab[] = new double[3];
		double XYZ[] = new double[3];
		ForwardXYZ_to_Jab(in,Jab);
		BackwardJab_to_XYZ(Jab,XYZ);
		out[0] = XYZ[0]-0.196445;
		out[1] = XYZ[1]-0.203718;
		out[2] = XYZ[2]-0.168089;

		// NaN, for example from Math.pow of a negative base, or a negative result falls back to
		// the unchanged input.
		for (int i=0;i<3;i++) {
			if ((Double.isNaN(out[i])) || (out[i]<0)) {
				out[i] = unchanged[i]/100;
			} else {
				out[i] = out[i]/100;
			}
		}

		double XYZt100[] = new double[3];
		double YxyFromwp[] = new double[3];
		double XYZo[] = new double[3];
		double XYZFromwp[] = new double[3];
		double XYZToWp_i[] = new double[3];
		for (int u=0;u<3;u++) XYZt100[u] = out[u]*100;
		// The source white is the backward white with Y forced to 100, matching the scale of
		// XYZt100.
		YxyFromwp[0] = 100;
		YxyFromwp[1] = bwd_whiteYxy[1];
		YxyFromwp[2] = bwd_whiteYxy[2];
		Yxy_to_XYZ(YxyFromwp,XYZFromwp);
		XYZToWp_i[0] = 96.42;
		XYZToWp_i[1] = 100;
		XYZToWp_i[2] = 82.49;
		VonKriesTransform(XYZt100,XYZo,XYZFromwp,XYZToWp_i);						// adapt to D50
		// Negative adapted values become 0; values above 1 are left for getProfile to clamp.
		for (int u=0;u<3;u++) if (XYZo[u]<0) out[u] = 0; else out[u] = XYZo[u]/100;
	}

	/**
	 * res = m·v for a rows-by-cols matrix; every call in this class passes 3 and 3.
	 */
	private void molt_mat_riga (double m[][], double v[], double res[], int cols, int rows)
	{
		for (int i=0;i<cols;i++) res[i] = 0;
		for (int i=0;i<rows;i++) {
			for (int j=0;j<cols;j++) res[i] += m[i][j] * v[j];
		}
	}

	/**
	 * res must be a different array from v, because res is zeroed before v is read.
	 */
	private void molt_mat_riga_3x3 (double m[][], double v[], double res[])
	{
		for (int i=0;i<3;i++) res[i] = 0;
		for (int i=0;i<3;i++) {
			for (int j=0;j<3;j++) res[i] += m[i][j] * v[j];
		}
	}

	private byte babs (byte b)
	{
		if (b<=0) return (byte)(-1*b);
		return b;
	}

	private double read_s15Fixed16Number (byte[] data, int off)
	{
		return (16777216*data[off] + 65536*babs(data[off+1]) + 256*babs(data[off+2]) + babs(data[off+3])) / 65536.0;
	}

	private double read_uInt16Number (byte[] data, int off)
	{
		return 256*data[off] + data[off+1];
	}

	/**
	 * Multiplies by 65536, truncates toward zero and writes big-endian: 1 becomes 0x00010000,
	 * bytes 0,1,0,0.
	 */
	private void write_s15Fixed16Number (double val, byte[] data, int off)
	{
		int v = (int)(val*65536.0);
		data[off] = (byte)(v >> 24);
		data[off+1] = (byte)(v >> 16);
		data[off+2] = (byte)(v >> 8);
		data[off+3] = (byte)v;
	}

	/**
	 * Truncates to int and keeps the low 16 bits big-endian, so callers add 0.5 to round and keep
	 * values within 0..65535.5.
	 */
	private void write_uInt16Number (double val, byte[] data, int off)
	{
		int v = (int)val;
		data[off] = (byte)(v >> 8);
		data[off+1] = (byte)v;
	}
}
