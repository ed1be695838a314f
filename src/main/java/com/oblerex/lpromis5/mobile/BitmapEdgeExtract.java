package com.oblerex.lpromis5.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Stack;

/**
 * Finds the bounding box of content that stands out from the background grey of a bitmap,
 * searching inward from each of the four corners.
 */
public class BitmapEdgeExtract {
	
	private static int ACTIVE_RANGE = 10;

	private final static int DIFF_BLACK_COLOR = 128;
	
	private final static int MAX_IMAGE_SIZE = 100000;
	
	private static final int getGrey(int color){
		// Keeps only the low byte (blue channel); callers pass desaturated pixels, whose channels
		// are roughly equal, so this serves as the grey level.
		return (color & 0xFF);
	}
	
	private static final int diffGrey(int g1, int g2){
		return Math.abs(g1-g2);
	}
	
	public static final Bitmap grayScale(Bitmap bitmap) {
		Bitmap dstBmp = bitmap;  
        if (bitmap != null) {  
            Paint paint = new Paint();  
          
            int imgHeight = bitmap.getHeight();  
            int imgWidth = bitmap.getWidth();  
          
            dstBmp = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.RGB_565);  
          
            Canvas canvas = new Canvas(dstBmp);  
            ColorMatrix cMatrix = new ColorMatrix();  
            cMatrix.setSaturation(0.0f);  
          
            ColorMatrixColorFilter colorfilter = new ColorMatrixColorFilter(  
                    cMatrix);  
            paint.setColorFilter(colorfilter);  
            canvas.drawBitmap(bitmap, 0, 0, paint);  
        }
		return dstBmp;
	}
	
	public final static int[][] makeGrayRange(Bitmap image, int diff){
		diff = diff > 0?diff:DIFF_BLACK_COLOR;
		Bitmap image0 = null;
		int width = image.getWidth();
		int height = image.getHeight();
		try{
			image0 = grayScale(image);
			// 上左、上右、下左、下右
			int cornor[][] = new int[][]{{0,0},{width-1,0},{0,height-1},{width-1,height-1}};
			int wa = 0;
			for(int j=0;j<width;j++){
				wa += getGrey(image0.getPixel(j, 0));
			}
			// The mean grey of the top row is the background reference. A zero-width image throws
			// here, and the catch below falls back to the full image.
			wa = wa/width;
			int activePoint[] = foundActiveGreyPoint(image0, wa, diff);
			// Steps i along the longer side, so the arc gets more samples there.
			boolean xDir = (height > width? false:true);
			int x0 = 0, y0 = 0;
			// The distance from the corner to the active point; twice this is the upper bound for
			// the radius search.
			int dis = (int)Math.sqrt((activePoint[0]-x0)*(activePoint[0]-x0) + (activePoint[1]-y0)*(activePoint[1]-y0));
			boolean found = false;
			int ll = 0, rr = dis*2;
			// Binary search on radius: each pass scans a quarter arc of radius r around the
			// corner. A hit moves rr down, a miss moves ll up, and it stops when they are
			// adjacent. Example: dis=50 gives rr=100, so the first r is 50.
			while(ll < rr-1){
				int r = (ll+rr)/2;
				for(int i=0;i<r;i++){
					int x=0, y=0;
					if(xDir){
						x = i;
						y = getCircularY(i, r);
					}else{
						y = i;
						x = getCircularY(i, r);
					}
					// Arc points outside the image are skipped, not clamped.
					if(x0+x < width && y0+y < height){
						if(!found){
							if(diffGrey(getGrey(image0.getPixel(x0+x, y0+y)), wa) > diff){
								cornor[0][0] = x0+x;
								cornor[0][1] = y0+y;
								found = true;
								break;
							}
						}
					}
				}
				if(found){
					rr = (ll+rr)/2;
				}else{
					ll = (ll+rr)/2;
				}
				found = false;
			}
			
			x0 = width-1; y0 = 0;
			dis = (int)Math.sqrt((activePoint[0]-x0)*(activePoint[0]-x0) + (activePoint[1]-y0)*(activePoint[1]-y0));
			found = false;
			ll = 0; rr = dis*2;
			while(ll < rr-1){
				int r = (ll+rr)/2;
				for(int i=0;i<r;i++){
					int x=0, y=0;
					if(xDir){
						x = i;
						y = getCircularY(i, r);
					}else{
						y = i;
						x = getCircularY(i, r);
					}
					if(x0-x >=0 && y0+y < height){
						if(!found){
							if(diffGrey(getGrey(image0.getPixel(x0-x, y0+y)), wa) > diff){
								cornor[1][0] = x0-x;
								cornor[1][1] = y0+y;
								found = true;
								break;
							}
						}
					}
				}
				if(found){
					rr = (ll+rr)/2;
				}else{
					ll = (ll+rr)/2;
				}
				found = false;
			}
			
			x0 = 0; y0 = height-1;
			dis = (int)Math.sqrt((activePoint[0]-x0)*(activePoint[0]-x0) + (activePoint[1]-y0)*(activePoint[1]-y0));
			found = false;
			ll = 0; rr = dis*2;
			while(ll < rr-1){
				int r = (ll+rr)/2;
				for(int i=0;i<r;i++){
					int x=0, y=0;
					if(xDir){
						x = i;
						y = getCircularY(i, r);
					}else{
						y = i;
						x = getCircularY(i, r);
					}
					if(x0+x < width && y0-y >= 0){
						if(!found){
							if(diffGrey(getGrey(image0.getPixel(x0+x, y0-y)), wa) > diff){
								cornor[2][0] = x0+x;
								cornor[2][1] = y0-y;
								found = true;
								break;
							}
						}
					}
				}
				if(found){
					rr = (ll+rr)/2;
				}else{
					ll = (ll+rr)/2;
				}
				found = false;
			}
			
			x0 = width-1; y0 = height-1;
			dis = (int)Math.sqrt((activePoint[0]-x0)*(activePoint[0]-x0) + (activePoint[1]-y0)*(activePoint[1]-y0));
			found = false;
			ll = 0; rr = dis*2;
			while(ll < rr-1){
				int r = (ll+rr)/2;
				for(int i=0;i<r;i++){
					int x=0, y=0;
					if(xDir){
						x = i;
						y = getCircularY(i, r);
					}else{
						y = i;
						x = getCircularY(i, r);
					}
					if(x0-x >=0 && y0-y >= 0){
						if(!found){
							if(diffGrey(getGrey(image0.getPixel(x0-x, y0-y)), wa) > diff){
								cornor[3][0] = x0-x;
								cornor[3][1] = y0-y;
								found = true;
							}
						}
					}
				}
				if(found){
					rr = (ll+rr)/2;
				}else{
					ll = (ll+rr)/2;
				}
				found = false;
			}
			// The start value assumes both dimensions are below MAX_IMAGE_SIZE.
			int minX = MAX_IMAGE_SIZE, maxX = 0;
			int minY = MAX_IMAGE_SIZE, maxY = 0;
			
			for(int i=0;i<4;i++){
				if(minX > cornor[i][0]){
					minX = cornor[i][0];
				}
				if(maxX < cornor[i][0]){
					maxX = cornor[i][0];
				}
				
				if(minY > cornor[i][1]){
					minY = cornor[i][1];
				}
				if(maxY < cornor[i][1]){
					maxY = cornor[i][1];
				}
			}
			if(minX > 0){
				minX--;
			}
			if(maxX < width -1 ){
				maxX++;
			}
			if(minY > 0){
				minY--;
			}
			if(maxY < height -1){
				maxY++;
			}
			
			// Both pairs are corner coordinates, not a width and height.
			return new int[][]{{minX,minY},{maxX,maxY}};
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(image0!=null && !image0.isRecycled()){
				image0.recycle();
			}
		}
		// Reached only after an exception; returns the whole image.
		return new int[][]{{0,0},{width,height}};
	}

	/**
	 * floor(sqrt(r²−x²)); x=3, r=5 gives 4. Callers keep x < r, so the root is never negative.
	 */
	private static int getCircularY(int x, int r){
		return (int)Math.sqrt(r*r-x*x);
	}
	
	/**
	 * Bisects column ranges, then row ranges within each column, depth-first through two stacks.
	 * It looks for a pixel whose grey differs from ground by more than diff, backed by a block of
	 * pixels that also differ. If none is found, the last probed point is returned.
	 */
	private final static int[] foundActiveGreyPoint(Bitmap image, int ground, int diff){
		int width = image.getWidth();
		int height = image.getHeight();
		int w_range[] = {0,width-1};
		int h_range[] = {0,height-1};
		Stack<int[]> w_stack = new Stack<int[]>();
		Stack<int[]> h_stack = new Stack<int[]>();
		w_stack.push(w_range);
		int x=0, y=0;
		boolean found = false;
		while(w_stack.size() > 0 && !found){
			int w_r[] = w_stack.pop();
			x = (w_r[0] + w_r[1])/2;
			h_stack.clear();
			h_stack.push(h_range);
			while(h_stack.size() > 0 && !found){
				int h_r[] = h_stack.pop();
				y = (h_r[0] + h_r[1])/2;
				if(diffGrey(getGrey(image.getPixel(x, y)), ground) > diff){
					found = true;
					// The block check runs only when more than ACTIVE_RANGE pixels remain to the
					// right and below, so getPixel stays in bounds. Near those edges a single
					// pixel is enough.
					if((x < width-ACTIVE_RANGE-1) && (y < height-ACTIVE_RANGE-1)){
					loop:
						for(int i=1;i<ACTIVE_RANGE;i++){
							for(int j=0;j<ACTIVE_RANGE;j++){
								// Uses "< diff", so a difference exactly equal to diff still
								// counts as active.
								if(diffGrey(getGrey(image.getPixel(x+i, y+j)), ground) < diff){
									found = false;
									break loop;
								}
							}
						}
					}
				}
				// The halves share midpoint t, and a range stops splitting once it spans two
				// pixels or fewer. The upper half is pushed last, so it is probed first.
				if(!found && h_r[0] < h_r[1]-1){
					int t = (h_r[0]+h_r[1])/2;
					h_stack.push(new int[]{h_r[0],t});
					h_stack.push(new int[]{t,h_r[1]});
				}
			}
			if(!found && w_r[0] < w_r[1]-1){
				int t = (w_r[0]+w_r[1])/2;
				w_stack.push(new int[]{w_r[0],t});
				w_stack.push(new int[]{t,w_r[1]});
			}
		}
		return new int[]{x,y};
	}
	
	public final static Bitmap cropBitmap(Bitmap srcImage, double left, double top, double width, double hight, double rate) throws Exception{
		int srcW = srcImage.getWidth();
		int srcH = srcImage.getHeight();
		// Arguments are percentages of the source size: srcW=1000 and left=3 give nx=30. rate is
		// not applied; 1.0 is passed.
		int nx = (int)(srcW * left/100.0);
		int ny = (int)(srcH * top/100.0);
		int nw = (int)(srcW * width/100.0);
		int nh = (int)(srcH * hight/100.0);
		return cropBitmap(srcImage, nx, ny, nw, nh, 1.0f);
	}
	
	public static final Bitmap cropBitmap(Bitmap srcImage, int left, int top, int width, int hight, double rate) throws Exception{
		// The output is scaled by rate: width=200 and rate=0.5 give 100 pixels.
		int newW = (int)(width * rate);
		int newH = (int)(hight * rate);
		Bitmap distin = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(distin);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawBitmap(srcImage, new Rect(left, top, left + width, top + hight), new RectF(0,0,newW,newH), paint);
		return distin;
	} 
	
	public final static int[][] edgeExtract(Bitmap capturedImage, Context context, boolean output){
		Bitmap blurImage = null;
		int[][] validRange = new int[][]{{0,0},{capturedImage.getWidth(),capturedImage.getHeight()}};
		try{
			blurImage = FastBlur.doBlur(context, capturedImage, 1f, 2, false);
			if(output){
				// Writes to the external cache dir as JPEG at quality 100, with file names that
				// have no extension.
				File capturedImageFile = new File(context.getExternalCacheDir(), "blurImage");
				writeImage(blurImage, 100, capturedImageFile, Bitmap.CompressFormat.JPEG);
				File capturedImageFile1 = new File(context.getExternalCacheDir(), "srcImage");
				writeImage(capturedImage, 100, capturedImageFile1, Bitmap.CompressFormat.JPEG);
			}
			validRange = makeGrayRange(blurImage, 0);
		}catch(Exception e){
		}finally{
			if(blurImage!=null && !blurImage.isRecycled()){
				blurImage.recycle();
			}
		}
		// Pads the box by 15px left and top, clamped at 0, then turns the second pair into a width
		// and height. Example: minX=40 and maxX=500 give x=25 and width 500+15-25=490. Height gets
		// 20px of padding.
		validRange[0][0] -= 15;
		if(validRange[0][0] < 0){
			validRange[0][0] = 0;
		}
		validRange[0][1] -= 15;
		if(validRange[0][1] < 0){
			validRange[0][1] = 0;
		}
		validRange[1][0] = validRange[1][0]+15-validRange[0][0];
		if(validRange[1][0] < 0){
			validRange[1][0] = 0;
		}
		validRange[1][1] = validRange[1][1]+20-validRange[0][1];
		if(validRange[1][1] < 0){
			validRange[1][1] = 0;
		}
		return validRange;
	}
	
	private static void writeImage(final Bitmap newImage, int quality, File capturedImageFile, Bitmap.CompressFormat compressFormat){
		FileOutputStream out = null;
		try{
			// deleteOnExit only schedules deletion when the VM exits. The FileOutputStream below
			// truncates an existing file. All failures are silently dropped.
			if (capturedImageFile.exists()) {
				capturedImageFile.deleteOnExit();
			}
			capturedImageFile.createNewFile();
			out = new FileOutputStream(capturedImageFile);
			newImage.compress(compressFormat, quality, out);
			out.flush();
		}catch(Exception e){}
		finally{
			if(out!=null){
				try{
					out.close();
				}catch(Exception e){}
			}
		}
	}
}
