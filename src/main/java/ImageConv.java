/*
 * Applet that shows an image corrected for one display, described by a cookie string read through
 * the page's JavaScript. start calls read_cookie, which calls build_icc_profiles_from_string to
 * fill CRTpf, ColApppf and use_appearance_profile. start then loads the image, chains sRGB, the
 * optional appearance profile and CRTpf into a ColorConvertOp, and converts the pixels into bimg.
 * Whenever parsing or conversion fails, draw_original_image makes paint show the unconverted copy
 * bi instead.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.color.ICC_ProfileRGB;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.WritableRaster;
import java.net.URL;

import netscape.javascript.JSObject;

public class ImageConv extends Applet {
    private BufferedImage bi=null;
    ICC_Profile[] pf;
    ColorConvertOp cop=null;
    String ImageName, ProfileName, AppearanceName;
    Image img;
    int iw,ih;
    MediaTracker tracker;
    BufferedImage bimg;
    ICC_Profile sRGBpf,CRTpf,ColApppf;
    boolean use_appearance_profile=false;
    boolean draw_original_image=false;
    /**
     * Fields are separated by '&': nine matrix values, three white point values, three gammas,
     * then an optional three viewing conditions. ii marks the start of the current field and i
     * scans to its '&'. A zero or NaN in a required field returns false, and a malformed number
     * throws NumberFormatException, which reaches read_cookie.
     */
    boolean build_icc_profiles_from_string(String v) {
    	float [][] RGBtoXYZ=new float[3][3];
    	double [] WhitePoint=new double[3];
    	float [] Gamma=new float[3];
    	double [] ViewingConditions=new double[3];
    	double [] ReferenceWhitePoint=new double[3];
    	char[] al = v.toCharArray();
        int i=0;
        int l = v.length();
        int ii=i;
        use_appearance_profile=false;
        // Row j holds X, Y or Z and column k one primary, so column 0 is the red colorant written
        // below.
        for(int j=0;j<3;j++) {
        	for(int k=0;k<3;k++) {
	            while( (i < l) && (al[i] != '&') )
	                i++;
		    	String val=v.substring(ii,i);
		    	if (val==null)
		            return false;
		    	else
		    		RGBtoXYZ[j][k]=Float.parseFloat(val);
	            // The i++ steps over the '&' so the next field starts right after it; for "1&2"
	            // the first pass reads "1", leaving i and ii at 2.
	            if( (RGBtoXYZ[j][k] != 0) && !Float.isNaN(RGBtoXYZ[j][k]) )
	                i++;
	            else
	            	return false;
	            ii=i;
        	}
        }
        for(int j=0;j<3;j++) {
            while( (i < l) && (al[i] != '&') )
                i++;
	    	String val=v.substring(ii,i);
	    	if (val==null)
	            return false;
	    	else
	    		WhitePoint[j]=Double.parseDouble(val);
            if( (WhitePoint[j] != 0) && !Double.isNaN(WhitePoint[j]) )
                i++;
            else
            	return false;
            ii=i;
        }
        for(int j=0;j<3;j++) {
            while( (i < l) && (al[i] != '&') )
                i++;
	    	String val=v.substring(ii,i);
	    	if (val==null)
	            return false;
	    	else
	    		Gamma[j]=Float.parseFloat(val);
            if( (Gamma[j] != 0) && !Float.isNaN(Gamma[j]) )
                i++;
            else
            	return false;
            ii=i;
        }
        // Set before the optional group and cleared again if fewer than three usable viewing
        // values follow.
        use_appearance_profile=true;
        for(int j=0;j<3;j++) {
            while( (i < l) && (al[i] != '&') )
                i++;
	    	// Once ii has reached the end, the string has no optional group left to read.
	    	String val=(ii < l) ? v.substring(ii,i) : null;
	    	if (val==null) {
	            use_appearance_profile=false;
	            break;
	    	}
	    	else
	    		ViewingConditions[j]=Double.parseDouble(val);
            if( (ViewingConditions[j] != 0) && !Double.isNaN(ViewingConditions[j]) )
                i++;
            else {
                use_appearance_profile=false;
            	break;
            }
            ii=i;
        }
        try {
        	// If the file cannot be read, a copy of the built-in sRGB profile is used as the base. Its
        	// colorants, white point and tone curves are overwritten below either way.
        	CRTpf = (ICC_ProfileRGB) ICC_Profile.getInstance(new URL(getCodeBase(),"sRGB.icm").getFile());
        } catch (Exception e) {
        	System.out.println("Error sRGB profile: "+e);
        	CRTpf = ICC_Profile.getInstance(ICC_Profile.getInstance(ICC_ColorSpace.CS_sRGB).getData());
        }
        // 'XYZ ' type signature followed by four reserved bytes, then X, Y, Z
        byte[] DataXYZ=new byte[20];
        DataXYZ[0]='X'; DataXYZ[1]='Y'; DataXYZ[2]='Z'; DataXYZ[3]=' '; DataXYZ[7]=0; DataXYZ[6]=0; DataXYZ[5]=0; DataXYZ[4]=0;
        // Red colorant: column 0 of the matrix as X, Y, Z at offsets 8, 12 and 16.
        write_s15Fixed16Number (RGBtoXYZ[0][0],DataXYZ,8);
        write_s15Fixed16Number (RGBtoXYZ[1][0],DataXYZ,12);
        write_s15Fixed16Number (RGBtoXYZ[2][0],DataXYZ,16);
        CRTpf.setData(ICC_Profile.icSigRedColorantTag,DataXYZ);
        write_s15Fixed16Number (RGBtoXYZ[0][1],DataXYZ,8);
        write_s15Fixed16Number (RGBtoXYZ[1][1],DataXYZ,12);
        write_s15Fixed16Number (RGBtoXYZ[2][1],DataXYZ,16);
        CRTpf.setData(ICC_Profile.icSigGreenColorantTag,DataXYZ);
        write_s15Fixed16Number (RGBtoXYZ[0][2],DataXYZ,8);
        write_s15Fixed16Number (RGBtoXYZ[1][2],DataXYZ,12);
        write_s15Fixed16Number (RGBtoXYZ[2][2],DataXYZ,16);
        CRTpf.setData(ICC_Profile.icSigBlueColorantTag,DataXYZ);
        write_s15Fixed16Number (WhitePoint[0],DataXYZ,8);
        write_s15Fixed16Number (WhitePoint[1],DataXYZ,12);
        write_s15Fixed16Number (WhitePoint[2],DataXYZ,16);
        CRTpf.setData(ICC_Profile.icSigMediaWhitePointTag,DataXYZ);
        // 'curv' type with a single entry, i.e. a pure gamma value
        byte[] DataTRC=new byte[1024];
        DataTRC[0]='c'; DataTRC[1]='u'; DataTRC[2]='r'; DataTRC[3]='v'; DataTRC[4]=0; DataTRC[5]=0; DataTRC[6]=0; DataTRC[7]=0;
        DataTRC[8]=0; DataTRC[9]=0; DataTRC[10]=0; DataTRC[11]=1;
    	// Entry count 1 at offset 8, so the single value at offset 12 is read as a gamma exponent.
    	write_UInt32Number (1,DataTRC,8);
    	// For gamma 2.2: 2.2*256+0.5 = 563.7, stored as 563, bytes 0x02 0x33.
    	write_U8Fixed8Number(Gamma[0],DataTRC,12);
        CRTpf.setData(ICC_Profile.icSigRedTRCTag,DataTRC);
    	write_U8Fixed8Number(Gamma[1],DataTRC,12);
        CRTpf.setData(ICC_Profile.icSigGreenTRCTag,DataTRC);
    	write_U8Fixed8Number(Gamma[2],DataTRC,12);
        CRTpf.setData(ICC_Profile.icSigBlueTRCTag,DataTRC);
        // Built only when all three viewing values parsed and are nonzero.
        if( use_appearance_profile )
        	ColApppf=new ColorAppearTransf().getProfile(WhitePoint,ViewingConditions);
        return true;
    }
public void paint(Graphics g) {
    Graphics2D g2 = (Graphics2D)g;
    // Chooses the copy set by start: the converted image, or the original after a failure.
    if( draw_original_image )
    	g2.drawImage(bi, null, 0, 0);
    else
    	g2.drawImage(bimg, null, 0, 0);
     }
     /**
      * Calls the page's GetCookie function with no arguments; any exception, including a parse
      * error, leaves the result false.
      */
     boolean read_cookie() {
    	String rec=null;
    	boolean ret=false;
    	try {
    		JSObject window = JSObject.getWindow(this);
    		rec = (window.call("GetCookie", null)).toString();
    		ret=build_icc_profiles_from_string(rec);
   	   } catch (Exception e) {
    		System.out.println(e.getMessage());
    	}
    	return ret;
     }
     /**
      * Rounds to the nearest 1/256 and writes it big-endian; a negative value or one of 256 or
      * more writes nothing, leaving whatever bytes were there.
      */
     private void write_U8Fixed8Number (double number,byte[] b,int off) {
    	 double test=number*256.0+0.5;
    	 if( test >= 65536.0)
    		 return;
    	 else if( number<0 )
    		 return;
    	 else {
    		 int i=(int)test;
    		 b[off+0]=(byte)(i>>8);
    		 b[off+1]=(byte)i;
    	 }
     }
     /**
      * Writes the value big-endian, most significant byte first.
      */
     private void write_UInt32Number (int number,byte[] b,int off) {
		 b[off+0]=(byte)(number>>24);
		 b[off+1]=(byte)(number>>16);
		 b[off+2]=(byte)(number>>8);
		 b[off+3]=(byte)number;
     }
     /**
      * Truncates toward zero in 1/65536 steps, big-endian; 0.5 gives 32768, bytes 00 00 80 00.
      */
     private void write_s15Fixed16Number (double dnumber,byte[] b,int off) {
    	 int number=(int)(dnumber*65536.0);
    	 b[off+0]=(byte)(number>>24);
		 b[off+1]=(byte)(number>>16);
		 b[off+2]=(byte)(number>>8);
		 b[off+3]=(byte)number;
     }
    public void start() {
   	  // The cookie is read first so that CRTpf and ColApppf exist before the conversion below
   	  // needs them.
   	  boolean ret=read_cookie();
	  String imageName=getParameter("img");
	  try {
		  URL url=new URL(getCodeBase(), imageName);
	   	  img=getImage(url);
	  } catch (Exception e) {
		  System.out.println("Error image: "+e);
		  return;
	  }
      tracker=new MediaTracker(this);
      tracker.addImage(img,0);
      try {
    	  // Blocks until the image has loaded so its width and height are known; an interruption
    	  // is ignored.
    	  tracker.waitForID(0);
      } catch(InterruptedException e){}
      iw=img.getWidth(this);
      ih=img.getHeight(this);
      bi = new BufferedImage(iw,ih,BufferedImage.TYPE_INT_RGB);
      // Redrawing into a TYPE_INT_RGB BufferedImage provides the raster that ColorConvertOp
      // filters.
      bi.createGraphics().drawImage(img, 0, 0, this);
      // Conversion is tried only when the cookie was parsed into profiles.
      if( ret )
    	  try {
            try {
            	sRGBpf = ICC_Profile.getInstance(new URL(getCodeBase(),"sRGB.icm").getFile());
            } catch (Exception e) {
            	sRGBpf = ICC_Profile.getInstance(ICC_ColorSpace.CS_sRGB);
            }
            // Pixels go from sRGB, through the appearance profile when present, into the display's
            // space described by CRTpf.
            if (use_appearance_profile) {
                pf = new ICC_Profile[3];
                pf[0] = sRGBpf;
                pf[1] = ColApppf;
                pf[2] = CRTpf;
                cop = new ColorConvertOp(pf, null);
            }
            else {
                pf = new ICC_Profile[2];
                pf[0] = sRGBpf;
                pf[1] = CRTpf;
                cop = new ColorConvertOp(pf, null);
            }
            bimg = new BufferedImage(iw,ih,BufferedImage.TYPE_INT_RGB);
            WritableRaster r1=bi.getRaster();
            WritableRaster r2=bimg.getRaster();
            cop.filter(r1,r2);
            // Writes the converted raster into bimg, which paint draws.
            bimg.setData(r2);
            draw_original_image=false;
    	  } catch (Exception e) {
    		  // Any failure while building the profile chain or converting falls back to the
    		  // original image.
    		  draw_original_image=true;
    	  }
    else
    	draw_original_image=true;
    }
}
