/*
 * Static helpers for MIDP screens: outlined text, numbers drawn from a digit-strip image, integer
 * square root, random ranges, image loading and a store holding one record. drawImageNumber is the
 * core of the number drawing. The three composite methods call it and place icons or separators by
 * recomputing each number's width with the same rule it pads to, max(digits, pad) cells. Both
 * random helpers share one static Random.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil
{
    private static Random random=new Random();
	
	// 생성
        public static Image createBlankImage(int width,int height)
        {
                Image img=Image.createImage(width,height);
                return img;
        }

        public static void drawOutlinedString(Graphics g,String str,int x,int y,int anchor,int color,int outline)
        {
                // Eight copies in the outline colour, one pixel off in every direction including
                // the diagonals, form the border. The text in color is drawn last so it sits on
                // top, and the caller's colour is restored.
                int oldColor=g.getColor();

                g.setColor(outline);

                g.drawString(str,x+1,y,anchor);
                g.drawString(str,x-1,y,anchor);
                g.drawString(str,x,y+1,anchor);
                g.drawString(str,x,y-1,anchor);
                g.drawString(str,x+1,y+1,anchor);
                g.drawString(str,x-1,y-1,anchor);
                g.drawString(str,x-1,y+1,anchor);
                g.drawString(str,x+1,y-1,anchor);
                
                g.setColor(color);
                g.drawString(str,x,y,anchor);

                g.setColor(oldColor);
        }

        // 스프라이트
        public static void drawImageNumber(Graphics g,Image gr,int number,int x,int y,int anchor,int length)
        {
                int clipX=g.getClipX();
                int clipY=g.getClipY();
                int clipW=g.getClipWidth();
                int clipH=g.getClipHeight();

                String evalStr=String.valueOf(number);
                length=evalStr.length() > length ? evalStr.length() : length;
                // A shorter number is padded with leading zeros to fill its length cells.
                while(evalStr.length()<length) evalStr="0"+evalStr;

                // The strip holds the digits 0 to 9 left to right in ten equal cells, so one cell
                // is a tenth of its width.
                int wDelta=gr.getWidth()/10;
                int hDelta=gr.getHeight();

                int width=wDelta*length;
                int height=hDelta;
                int imgElem;
                int xx,yy;

                // Vertical bits pick yy and horizontal bits pick xx; TOP, LEFT or no bit keeps the
                // given coordinate. For example, BOTTOM with a 12-pixel strip puts yy at y-12.
                switch(anchor&(Graphics.VCENTER|Graphics.BOTTOM|Graphics.TOP))
                {
                        case Graphics.BOTTOM:
                                yy=y-height;
                                break;
                        case Graphics.VCENTER:
                                yy=y-height/2;
                                break;
                        default:
                                yy=y;
                                break;
                }

                switch(anchor&(Graphics.RIGHT|Graphics.HCENTER|Graphics.LEFT))
                {
                        case Graphics.RIGHT:
                                xx=x-width;
                                break;
                        case Graphics.HCENTER:
                                xx=x-width/2;
                                break;
                        default:
                                xx=x;
                                break;
                }

                for(int i=0;i<length;i++)
                {
                        // Subtracting 48, the code of '0', gives the digit value. The clip exposes
                        // only cell i, and the strip is shifted so that digit's cell lands there.
                        // Example: digit 7 at i=2 draws the strip at xx-5*wDelta, putting its cell
                        // 7 at xx+2*wDelta.
                        imgElem=evalStr.charAt(i)-48;
                        g.setClip(xx+wDelta*i,yy,wDelta,hDelta);
                        g.drawImage(gr,xx+wDelta*(i-imgElem),yy,Graphics.TOP|Graphics.LEFT);
                }

                g.setClip(clipX,clipY,clipW,clipH);
        }

        // 물리
        public static int isqrt(int x)
        {
                // Floor square root by the bit-by-bit method: j runs down the even powers of two
                // from 1<<28, and y+j is subtracted from the remainder when it fits. Halving y at
                // each step leaves the root, up to 32767, so inputs must be below 2^30. Example
                // x=10: j=4 fits (x 6, y 4), then j=1 tries 5 and fits (x 1, y 3), giving 3.
                int i,j,y;

                y=0;
                for(i=28,j=0x1<<i;j!=0;j>>=2)
                {
                        i=y+j;
                        y>>=1;
                        if(i<=x)
                        {
                                x-=i;
                                y+=j;
                        }
                }
                return y;
        }

        // 파일과 입출력
        public static final Image loadImage(String path)
        {
                // Errors are logged and become null, and ImageLoader can return null itself, so
                // callers must check the result.
                Image img=null;
                try
                {
                        img=ImageLoader.loadImage(path);
                }
                catch(Exception e)
                {
                        System.out.println(new StringBuffer().append("Image :\"").append(path).append("\" load fail.").toString());
                }
                return img;
        }

        // random
        private static int rand()
        {
                // The two shifts clear the sign bit, giving 0 to 2^31-1; for example, -1 becomes
                // 0x7FFFFFFF.
                return (random.nextInt()<<1)>>>1;
        }
        public static int randomRange(int start,int range)
        {
                // range is the inclusive upper bound: randomRange(3, 5) computes rand()%3+3,
                // giving 3, 4 or 5. A range equal to start-1 divides by zero.
                return rand()%(range-start+1)+start;
        }

        // record
        public static final byte[] accessRecord(boolean reading,byte[] data,String storeName)
        {
                // The store is used for one record. Reading returns record 1, or null when the
                // store is empty or an error occurs; writing always returns null.
                if(data==null && !reading)
                        return null;

                RecordStore rs=null;
                byte[] record=null;

                if(!reading)
                {
                        try
                        {
                                // Deleting first means a write normally meets an empty store and
                                // adds data as its only record. setRecord runs only when the
                                // delete failed and records remain.
                                RecordStore.deleteRecordStore(storeName);
                        }
                        catch(Exception e){}
                }
                
                try
                {
                        rs=RecordStore.openRecordStore(storeName,true);
                        if(rs.getNumRecords()==0)
                        {
                                if(!reading)
                                {
                                        rs.addRecord(data,0,data.length);
                                }
                        }
                        else
                        {
                                if(reading)
                                {
                                        record=rs.getRecord(1);
                                } 
                                else
                                {
                                        rs.setRecord(1,data,0,data.length);
                                }
                        }
                        
                        rs.closeRecordStore();
                        rs=null;
                        return record;
                } 
                catch(Exception e){try{if(rs!=null) rs.closeRecordStore();}catch(Exception e2){}}
                 
                // After a failure the store is closed if it was opened, and the result is null
                // unless getRecord had already succeeded.
                return record;
        }

                /**
                 * Lays out rx, icon and ry ending at x, assuming a RIGHT anchor, since the icon is
                 * placed by its top-left corner; i2 is one cell more than ry's padded width.
                 * Example with 8-pixel cells, ry 25 and space 0: ry spans x-16 to x, and the icon
                 * starts at x-24, where rx ends.
                 */
                public static void drawNumberWithIcon(Graphics g,Image number,Image icon,int rx,int ry,int x,int y,int anchor,int space)
        {
                int k;
                String s;
                int i2=((k=(s=String.valueOf(ry)).length())>space?k:space);
                i2=number.getWidth()/10*(i2+1);
                int j2=number.getHeight();
                drawImageNumber(g,number,ry,x,y,anchor,space);
                g.drawImage(icon,x-i2,y,Graphics.TOP|Graphics.LEFT);
                drawImageNumber(g,number,rx,x-i2,y,anchor,space);
        }

        /**
         * Lays out hp, sep, maxHp, sep, level left to right from x, assuming a left anchor; each
         * number takes max(digits, pad) cells and each sep one cell. Example with 6-pixel cells,
         * pad 0, hp 45 and maxHp 120: the seps sit at x+12 and x+36, maxHp at x+18 and level at
         * x+42.
         */
        public static void drawTwoNumbersWithIcon(Graphics g,Image digits,Image sep,int hp,int maxHp,int level,int x,int y,int align,int pad)
        {
                String hpStr;
                int hpLen = (hpStr = String.valueOf(hp)).length();
                if(hpLen <= pad) hpLen = pad;
                
                int groupW = digits.getWidth() / 10;
                int h = digits.getHeight();
                
                String maxHpStr;
                int maxHpLen = (maxHpStr = String.valueOf(maxHp)).length();
                if(maxHpLen <= pad) maxHpLen = pad;
                
                drawImageNumber(g, digits, hp, x, y, align, pad);
                
                g.drawImage(sep, x + hpLen * groupW, y, Graphics.TOP|Graphics.LEFT);
                drawImageNumber(g, digits, maxHp, x + (hpLen + 1) * groupW, y, align, pad);
                
                g.drawImage(sep, x + (maxHpLen + hpLen + 1) * groupW, y, Graphics.TOP|Graphics.LEFT);
                drawImageNumber(g, digits, level, x + (maxHpLen + hpLen + 2) * groupW, y, align, pad);
        }

        /**
         * Same layout for two numbers: with 6-pixel cells and pad 3, level 7 shows as 007, sep
         * sits at x+18 and exp at x+24.
         */
        public static void drawNumberWithIconRight(Graphics g,Image digits,Image sep,int level,int exp,int x,int y,int align,int pad)
        {
                String levelStr;
                int levelLen = (levelStr = String.valueOf(level)).length();
                if(levelLen <= pad) levelLen = pad;
                
                int groupW = digits.getWidth() / 10;
                int h = digits.getHeight();
                
                drawImageNumber(g, digits, level, x, y, align, pad);
                g.drawImage(sep, x + levelLen * groupW, y, Graphics.TOP|Graphics.LEFT);
                drawImageNumber(g, digits, exp, x + (levelLen + 1) * groupW, y, align, pad);
        }

}
