/*
 * Shows the image file passed in the extras under "filepath" in a UiCroperView, scaled down to
 * about screen size. When the user confirms, it saves the cropped bitmap as a JPEG under external
 * storage. onBuild reads the file twice: first only its bounds, to choose a sample size, then its
 * pixels. The confirm button calls cropImage, which writes the file and sets an OK result holding
 * its path under CROP_FILE_PATH, and only then calls close(). Cancel closes without setting a
 * result, and the MD5 and hex helpers turn a string into an uppercase hex digest.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.view.UiCroperView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;

public class ImageCroper extends PageSingle
   {
   /**
    * Bound in onBuild; it holds the decoded image and supplies the cropped bitmap to cropImage.
    */
   UiCroperView croperView;
   // 返回的剪切文件路径key
   public static final String CROP_FILE_PATH = ImageCroper.class.getName()+".CROP_FILE_PATH";
   
   @Override
   public void onBuild()
      {
      setContentView( R.layout.image_croper );
      croperView = (UiCroperView)findViewById( R.id.croperView );
      Bundle data = getExtras();
      // 裁剪图片的处理
      if( data != null && data.containsKey( "filepath" ))
      {
          try
          {
              String filepath = data.getString( "filepath" );
              // Decoding uses up this stream, so it only serves the bounds pass and is closed; the
              // pixel pass below opens a fresh stream on the same path.
              FileInputStream fis = new FileInputStream( filepath );
              BitmapFactory.Options options = new BitmapFactory.Options();
              //仅读取图片边沿距离
              options.inJustDecodeBounds = true;
              BitmapFactory.decodeStream(  fis , null , options );
              fis.close();
              DisplayMetrics display = getResources().getDisplayMetrics();
              int maxWidth = display.widthPixels;
              int maxHeight = display.heightPixels;
              // Integer division counts whole screens per axis: a 3000x4000 image on a 1080x1920
              // screen gives 2 and 2, so the bitmap decodes at 1500x2000. An image smaller than
              // the screen gives 0.
              int scaleX = options.outWidth/maxWidth;
              int scaleY = options.outHeight/maxHeight;
              //计算缩放比例
              int scale = Math.min(scaleX,scaleY);
              // BitmapFactory treats any inSampleSize of 1 or less as no downsampling, so a 0 here
              // decodes at full size.
              scale = Math.max(0,scale);
              //最终结果展示
              options.inJustDecodeBounds = false;
              options.inSampleSize = scale;
              FileInputStream fis1 = new FileInputStream( filepath);
              Bitmap result = BitmapFactory.decodeStream( fis1 , null , options );
              fis1.close();
              croperView.setImageBitmap( result );
          }
          catch( Exception e )
          {
              // A missing or unreadable file is only logged, and the page still binds both
              // buttons.
              e.printStackTrace();
          }
      }
      TextView cropSure = (TextView)findViewById( R.id.cropSure );
      cropSure.setOnClickListener( new View.OnClickListener()
      {
          
          @Override
          public void onClick( View v )
          {
              // cropImage sets the OK result before close() so the caller gets the path; if
              // cropImage fails, no result is set.
              cropImage();
              close();
          }
      });
      TextView cropCancel = (TextView)findViewById( R.id.cropCancel );
      cropCancel.setOnClickListener( new View.OnClickListener()
      {
          
          @Override
          public void onClick( View v )
          {
              close();
          }
      });
      }
   // 自定义图像裁剪处理结果
   public void cropImage()
   {
       // Every step sits in one try, so any exception skips setResult and is only logged. The
       // bitmap is written at JPEG quality 100.
       try
       {
           String filepath = "";
           File file = Environment.getExternalStorageDirectory();
           if (file != null)
           {
               String dir = file.getAbsolutePath()+"/tianyuan/images/";
               File file1 = new File( dir );
               if ( !file1.exists() )
               {
                   // Creates the whole directory chain on first use.
                   file1.mkdirs();
                  
               }
               // The current millisecond time names the file, so each confirm writes a new file
               // rather than overwriting an old one.
               filepath = dir+System.currentTimeMillis()+".jpg";
           }
           FileOutputStream fos = new FileOutputStream( filepath );
           Bitmap bitmap = croperView.getCropImage();
           bitmap.compress( Bitmap.CompressFormat.JPEG, 100, fos );
           fos.close();
           Bundle data = new Bundle();
           data.putString( CROP_FILE_PATH, filepath );
           setResult( Activity.RESULT_OK, data );
       }
       catch (Exception e)
       {
           e.printStackTrace();
       }
   }
   /**
    * Returns the MD5 of the text's bytes in the platform default charset as 32 uppercase hex
    * characters; any exception returns the initial result unchanged.
    */
   private String md5_string(String text)
       {
       String result = "";
       try
          {
          MessageDigest digest = MessageDigest.getInstance("MD5");
          digest.update(text.getBytes());
          byte messageDigest[] = digest.digest();
          result = toHexString(messageDigest);
          } catch(Exception e)
          {}
       return result;
       }
   private String toHexString(byte[] b)
       {
       StringBuilder sb = new StringBuilder(b.length * 2);
       for (int i = 0; i < b.length; i++)
          {
          // Each byte becomes two characters, high nibble first. Masking before the unsigned shift
          // keeps negative bytes in 0–15: byte -1 (0xFF) gives index 15 twice, "FF".
          sb.append( HEX_DIGITS[(b[i] & 0xf0) >>> 4] );
          sb.append( HEX_DIGITS[b[i] & 0x0f] );
          }
      return sb.toString();
      }
   /**
    * toHexString indexes this by nibble value, so it must hold these 16 digits in this order.
    */
   final char[] HEX_DIGITS = {'0', '1', '2', '3', '4','5', '6', '7', '8', '9','A', 'B', 'C', 'D', 'E','F'};   
   }
