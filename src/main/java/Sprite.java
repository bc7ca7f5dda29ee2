/*
 * Holds a sprite's position and, while its inherited running flag is set, steps it by a velocity
 * toward a target point on each call, snapping to the target and drawing the current frame through
 * the inherited drawFrame. update and updateWithImage do the same work and differ only in taking a
 * MapImage or a plain Image. moveTo places the sprite and calls start; while running is false,
 * both update methods return 0 without moving or drawing.
 */
import javax.microedition.lcdui.Image;

// Sprite类（精灵类），继承自FrameAnimator，负责管理游戏中单个图片精灵的位置、移动和绘制
public class Sprite extends FrameAnimator{
    // 精灵的X坐标位置，初始值为-1
    public int x = -1;
    
    // 精灵的Y坐标位置，初始值为-1
    public int y = -1;
    
    // 精灵当前状态，用于记录到达目标的状态
    public int state = 0;
    
    // 绘制时加在X坐标上的偏移
    public int drawOffsetX = 0;
    
    // 绘制时加在Y坐标上的偏移
    public int drawOffsetY = 0;
    
    // 构造函数，创建一个新的精灵
    public Sprite(){
        
    }
    
    // 将精灵移动到指定位置并开始动画
    // x: 目标X坐标
    // y: 目标Y坐标
    public final void moveTo(int x,int y){
        setCoords(x,y);
        start();
    }
    
    // 使用图片更新精灵状态，包括移动、到达目标检测和精灵绘制
    // image: 用于渲染精灵的图片对象
    // frameData: 精灵帧数据数组
    // frameWidth: 帧宽度
    // frameHeight: 帧高度
    // limitX: 目标X坐标
    // limitY: 目标Y坐标
    // velocityX: X方向速度
    // velocityY: Y方向速度
    // 返回值: X和Y都到达目标时为2，绘制结果为1时再加1
    public final int updateWithImage(Image image, int[][] frameData, int frameWidth, int frameHeight, int limitX,int limitY,int velocityX, int velocityY){
        if(running){
            int arrival = 0;
            // Position moves before the checks, so the snap happens on the step that reaches or
            // passes the limit. A velocity of 0 takes the second branch and counts as arrived once
            // x is at or past the limit.
            x += velocityX;
            y += velocityY;
            
            // X方向是否到达目标
            if(velocityX < 0){
                if(x <= limitX){
                    x = limitX;
                    arrival = 2; // X已到达目标
                }
            }else{
                if(x >= limitX){
                    x = limitX;
                    arrival = 2;
                }
            }
            
            // Y方向是否到达目标
            if(velocityY < 0){
                // Y is tested one step ahead of its new position. From y 100 with velocity -4 and
                // limit 90, y becomes 96 and 92 is not past 90; on the next call y becomes 92, 88
                // is past 90, so y snaps to 90.
                if((y + velocityY) <= limitY){
                    y = limitY;
                    // state takes the X result only when Y arrives, so 2 means both axes reached
                    // the target in this call.
                    state = arrival;
                }
            }else{
                if((y + velocityY) >= limitY){
                    y = limitY;
                    state = arrival;
                }
            }
            // The offsets shift only where the frame is drawn, not the position tested against the
            // target.
            if(drawFrame(image, x + drawOffsetX, y + drawOffsetY, frameData, frameWidth, frameHeight) == 1){
                state = state + 1; // 增加精灵状态码
            }
            int result = state;
            // state is cleared after each call, so the results 0 to 3 describe this call alone.
            state = 0;
            return result;
        }else{
            return 0;
        }
    }
    
    // 使用MapImage更新精灵状态，包括移动、到达目标检测和精灵绘制
    // image: 用于渲染精灵的图片对象
    // frameData: 精灵帧数据数组
    // frameWidth: 帧宽度
    // frameHeight: 帧高度
    // limitX: 目标X坐标
    // limitY: 目标Y坐标
    // velocityX: X方向速度
    // velocityY: Y方向速度
    // 返回值: X和Y都到达目标时为2，绘制结果为1时再加1
    public final int update(MapImage image, int[][] frameData, int frameWidth, int frameHeight, int limitX,int limitY,int velocityX, int velocityY){
        if(running){
            int arrival = 0;
            x += velocityX;
            y += velocityY;
            if(velocityX < 0){
                if(x <= limitX){
                    x = limitX;
                    arrival = 2;
                }
            }else{
                if(x >= limitX){
                    x = limitX;
                    arrival = 2;
                }
            }
            if(velocityY < 0){
                if((y + velocityY) <= limitY){
                    y = limitY;
                    state = arrival;
                }
            }else{
                if((y + velocityY) >= limitY){
                    y = limitY;
                    state = arrival;
                }
            }
            if(drawFrame(image, x + drawOffsetX, y + drawOffsetY, frameData, frameWidth, frameHeight) == 1){
                state = state + 1;
            }
            int result = state;
            state = 0;
            return result;
        }else{
            return 0;
        }
    }
    
    // 设置精灵的坐标位置
    // x: 精灵的X坐标
    // y: 精灵的Y坐标
    private final void setCoords(int x,int y){
        this.x = x;
        this.y = y;
    }
}
