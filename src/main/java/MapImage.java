/*
 * Loads an image from a resource path and records it in a shared table of 100 slots, so the log
 * can list every image currently held. Each instance claims the first free slot when it is built
 * and hands it back in unload. slotUsed marks which slots are taken and names holds each slot's
 * path.
 */
import javax.microedition.lcdui.Image;

// 地图图片资源管理类，负责加载、管理和卸载游戏中的图片资源
public final class MapImage 
{
    // 存储所有图片资源路径的静态数组
    public static String[] names = new String[100];
    // 存储每个图片槽位使用状态的静态数组
    public static int[] slotUsed = new int[100];
    // 存储加载的图片对象
    public Image image;
    // 当前图片对象的路径名称
    public String name;
    
    // 图片在资源池中的槽位ID，-1表示未分配
    public int slot = -1;
    
    // 构造函数，加载指定路径的图片
    // path: 图片文件的路径
    public MapImage(String path) 
    {
       try 
       {
           // When all 100 slots are taken the loop ends without loading, leaving image null and
           // slot at -1.
           for(int i = 0; i < slotUsed.length; i++)
           {
               if( slotUsed[i] == 0 )//找到空闲的槽位
               {
                   // 标记该槽位已被占用
                   slotUsed[i] = 1;
                   // 如果该槽位仍留有名称，记录错误
                   if( names[i] != null )
                   {
                       ScreenUtil.log("ImageObj Error");
                   }
                   names[i] = new String(path);
                   
                   name = new String(path);
                   //记录了地图的名称
                   slot = i;
                   // The slot is claimed and named before the image loads, so if createImage
                   // throws, the slot stays marked used and the catch only prints the path.
                   image = Image.createImage(path);
                   ScreenUtil.log("载入：" + name);
                   // 打印资源表
                   printTable();
                   break;
               }
           }
       }
       catch( Exception e)
       {
           System.out.println("initMap ERROR :" +path);
           e.printStackTrace();
       }
    }
    
    //UnLoad Map
    // 卸载当前图片对象，释放资源
    public final void unload()
    {
       try
       {
          // Only the owner of a slot releases it: the slot must be assigned, marked used and still
          // named with this path, so a second unload finds slot -1 and does nothing.
          if ((slot != -1) &&
                 (slotUsed[slot] == 1) &&
                 (names[slot].equals(name)))
          {
             ScreenUtil.log("卸载：" + name);             
             
             slotUsed[slot] = 0;
             if( names[slot] != null )
                 names[slot] = null;
             if( image != null )
                 image = null;
             if( name != null )
                 name = null;
             slot = -1;
    
             printTable();
          }
       }
       catch(Exception e)
       {
          System.out.println("ImageObj uninstall ID=" + slot);
       }
    }
    //GetWidth
    // 获取图片的宽度
    // 返回值：图片的宽度
    public final int getWidth()
    {
		return image.getWidth();
    }
    //GetHeight
    // 获取图片的高度
    // 返回值：图片的高度
    public final int getHeight()
    {
        return image.getHeight();
    }
    // 打印内存中已加载的图片资源表
    public final static void printTable()
    {
        ScreenUtil.log("    ");
        ScreenUtil.log("总表-----------------------------");
        for(int i = 0; i < slotUsed.length; i++)
        {
            if( slotUsed[i]!=0 || names[i]!=null )
                ScreenUtil.log(slotUsed[i] + "," + names[i]);
        }
        ScreenUtil.log("结束-----------------------------");
        ScreenUtil.log("    ");       
    }
}
