/*
 * Holds static workaround flags read by other classes and sets them from Build board, model,
 * product and manufacturer. applyDeviceQuirks only ever sets flags to true, so calling it again
 * never clears earlier results. Two boards take only their own flag and skip every model and
 * product check. Otherwise model and product checks run, mostly as one chain where the first match
 * wins. isLgeG2Family is a separate test on manufacturer and product prefix.
 */
package com.solronia.camera;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

/**
 * Per-device workaround flags, chosen from the build properties.
 */
public final class DeviceQuirks
{
  public static boolean quirk01 = false;
  public static boolean quirk02 = false;
  public static boolean quirk03 = false;
  public static boolean quirk04 = false;
  public static boolean quirk05 = false;
  public static boolean quirk06 = false;
  public static boolean quirk07 = false;
  public static boolean quirk08 = false;
  public static boolean quirk09 = false;
  public static boolean quirk10 = false;
  public static boolean quirk11 = false;
  public static boolean quirk12 = false;
  public static boolean quirk13 = false;
  public static boolean quirk14 = false;
  public static boolean quirk15 = false;
  public static boolean quirk16 = false;
  public static boolean quirk17 = false;
  public static boolean quirk18 = false;
  public static boolean quirk19 = false;
  public static boolean quirk20 = false;
  public static boolean quirk21 = false;
  public static boolean quirk22 = false;
  public static boolean quirk23 = false;
  public static boolean quirk24 = false;
  public static boolean quirk25 = false;
  /**
   * Set only for hlte and klte products; read by AutoFocusCallbackAdapter when it routes focus
   * results of 2 or more.
   */
  public static boolean focusMoveReportedAsAutoFocus = false;
  public static boolean quirk27 = false;
  /**
   * Set for the bullhead and angler boards, independent of every other check.
   */
  public static boolean noiseReductionOffForLowLightHdr = false;
  // Read by CameraSettings; no device sets them yet.
  public static boolean disableSliders = false;
  public static boolean disableSceneDetect = false;
  public static boolean forceVideoStabilization = false;
  public static boolean disableVideoHfr = false;
  public static boolean disableSaturation = false;
  public static boolean disableLuma = false;
  
  
  static void applyDeviceQuirks(Activity activity)
  {
    String manufacturer = Build.MANUFACTURER;
    String board = Build.BOARD;
    String model = Build.MODEL;
    String product = Build.PRODUCT;
    
    // A null product returns before any flag is set.
    if (product != null)
      Log.i("CAM_Quirks", "Setting Quirks for " + board + "," + model + "," + product);
    else
      return;
    
		if ("bullhead".equals(board) || "angler".equals(board)) {
			noiseReductionOffForLowLightHdr = true;
		}
		
		
		// MAKO and MSM7630_SURF each get one flag and skip every model and product check below.
		if ("MAKO".equals(board)) {
			quirk19 = true;
		}
		else if ("MSM7630_SURF".equals(board))
		{ 
      quirk01 = true;
    }
    else
    {
      // Checked on its own, so this model can also match the product checks that follow.
      if ("SM-N900T".equals(model))
      {
        quirk21 = true;
        quirk22 = true;
      }

      // First match wins in this chain: a GT-I9100 whose product starts with jflte gets only
      // quirk02.
      if ("GT-P7510".equals(model))
      {
        quirk02 = true;
        quirk04 = true;
      }
      else
        if ("GT-I9100".equals(model))
        {
          quirk02 = true;
        }
      else
        if (product.startsWith("jflte"))
        {
          quirk11 = true;
          quirk16 = true;
          quirk12 = true;
        }
      else
        if ((product.startsWith("hlte")) || (product.startsWith("klte")))
        {
          quirk13 = true;
          quirk14 = true;
          quirk16 = true;
          quirk12 = true;
          focusMoveReportedAsAutoFocus = true;
          quirk27 = true;
        }
      else
      {
        if ("htc_shooteru".equals(product)) {
          quirk05 = true;
        }
        if ("hammerhead".equals(product))
        {
        }
        // Joyz skips every remaining check in this block; the htc_shooteru check above runs
        // regardless.
        if ("Joyz".equals(product))
        {
          quirk06 = true;
        }
        else
        {
          if ("Galaxy Nexus".equals(model))
          {
            quirk09 = true;
          }

          if ("XT910".equals(model))
          {
            quirk08 = true;
            quirk07 = true;
          }
          // On API 16 a d2 product gets quirk15 as well; on API 17 or higher it gets only the
          // other three.
          if (product.startsWith("d2"))
          {
            if (Build.VERSION.SDK_INT < 17) {
              quirk15 = true;
            }
            quirk11 = true;
            quirk16 = true;
            quirk17 = true;
          }

          if ("motorola".equals(manufacturer))
          {
            int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
            int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            // The shorter side decides, so 540x960 and 960x540 both give 540 and set quirk07.
            int minWidth = screenWidth <= screenHeight ? screenWidth : screenHeight;
            if ( minWidth == 540 )
              quirk07 = true;
          }

          if ("HTC One".equals(model))
          {
            quirk24 = true;
          }

          if ("GT-I8190".equals(model))
          {
          }
        }
      }
    }
  }
  
  public static boolean isLgeG2Family()
	{
		// True only for manufacturer LGE with a product starting with g2 or g3.
		if ("LGE".equals(Build.MANUFACTURER))
		{
			if (Build.PRODUCT.startsWith("g2") || Build.PRODUCT.startsWith("g3"))
				return true;
			else
				return false;
		}
		else
			return false;
	}
}
