/*
 * Loads an image either from a resource path or from a pack file, choosing the source by a mode
 * read once from an application property of GameMIDlet.instance. Names starting with either listed
 * prefix always load directly. In the pack modes loadPackedImage is tried first, and the direct
 * load is the fallback when no pack exists or the pack yields null. Direct-load failures are
 * printed and return null.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageLoader extends Hashtable
{
	private static byte loadMode=0;
	private static final String imagePrefix=new String(new byte[]{105,109,103});
	private static final String extension=new String(new byte[]{46,112,107,103});
	private static final String modeProperty=new String(new byte[]{80,75,71,77,79,68,69});
	
	public static Image loadImage(String path)
	{
		// A value of 0 means the property is still unread; after the first call loadMode stays
		// fixed. A missing property or an unlisted first character selects mode 1, direct loading.
		if(loadMode==0)
		{
			String mode=GameMIDlet.instance.getAppProperty(modeProperty);
			if(mode==null)
			{
				loadMode=1;
			}
			else
			{
				switch(mode.charAt(0))
				{
					case 70:
						loadMode=2;
						break;
					case 65:
						loadMode=3;
						break;
					case 72:
						loadMode=4;
						break;
					default:
						loadMode=1;
						break;
				}
			}
		}
		
		Image img=null;
		if(isSpecialImage(path))
		{
			img=loadPlainImage(path);
		}
		else
		{
			switch(loadMode)
			{
				case 1:
				{
					img=loadPlainImage(path);
					break;
				}
				case 4:
				{
					img=loadPackedImage(path,(byte)4);
					if(img==null) img=loadPlainImage(path);
					break;
				}
				case 2:
				{
					img=loadPackedImage(path,(byte)2);
					if(img==null) img=loadPlainImage(path);
					break;
				}
				case 3:
				{
					img=loadPackedImage(path,(byte)3);
					if(img==null) img=loadPlainImage(path);
					break;
				}
			}
		}
		
		return img;
	}
	
	private static boolean isSpecialImage(String path)
	{
		int lastSlash=path.lastIndexOf(47);
		String name=lastSlash>=0?path.substring(lastSlash+1):path;
		String[] specialPrefixes={ "qqlogo","dontpackagethisfile" };
		for(int i=0;i<specialPrefixes.length;i++)
		{
			if(name.startsWith(specialPrefixes[i])) return true;
		}
		return false;
	}
	
	private static Image loadPlainImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	private static Image loadPackedImage(String path,byte mode)
	{
		// filename runs from just after the last slash to the first dot after it, and packPath is
		// the directory including its slash; without such a dot, substring throws. Example
		// "/ui/btn.png" gives "btn" and "/ui/". Mode 2 then names the pack after "btn", mode 4
		// after the prefix plus "b", and mode 3 uses one pack per directory.
		int lastSlash=path.lastIndexOf(47);
		int dot=path.indexOf(46,lastSlash);
		String filename;
		String packPath;
		if(lastSlash>=0)
		{
			filename=path.substring(lastSlash+1,dot);
			packPath=path.substring(0,lastSlash+1);
		}
		else
		{
			filename=path.substring(0,dot);
			packPath="";
		}
		
		String packFile=null;
		
		switch(mode) 
		{
			case 4:
			{
				packFile=packPath+imagePrefix+filename.charAt(0)+extension;
				break;
			}
			case 2:
			{
				packFile=packPath+filename+extension;
				break;
			}
			case 3:
			{
				packFile=packPath+imagePrefix+extension;
			}
		}
		
		if(packFile == null) return null;
		
		PackedImageFile packedFile=null;
		if(PackedImageFile.exists(packFile))
		{
			packedFile=new PackedImageFile(packFile);
			return packedFile.getImage(filename);
		}
		
		return null;
	}
}
