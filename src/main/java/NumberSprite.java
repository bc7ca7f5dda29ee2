// NumberSprite类，数字精灵，用于在游戏画面中渲染和显示数字
public final class NumberSprite extends Sprite{
    // 数字显示的X坐标位置，初始值为-1
    public int posX = -1;
    
    // 数字上升的目标Y坐标，初始值为-1
    public int targetY = -1;
    
    // 当前要显示的数字值
    public int value;
    
    // 单个数字的帧数据，第0列为数字在图片中的X偏移
    public int[][] digitBuffer = new int[1][3];

    // 构造函数，创建一个新的数字精灵
    public NumberSprite(){
        
    }

    // 将数字精灵放置在指定位置并设置其数值
    // x: X坐标位置
    // y: Y坐标位置
    // newValue: 要显示的新数值
    public final void place(int x,int y, int newValue){
        moveTo(x,y);
        value = newValue;
        posX = x;
        // The target is 20 above the start point, so the digits rise toward it.
        targetY = y - 20; // 目标Y坐标为起始位置上移20
        // 清零数字缓冲区
        digitBuffer[0][0] = 0;
        digitBuffer[0][1] = 0;
        digitBuffer[0][2] = 0;
    }

    // 绘制数字值到屏幕上
    // image: 包含数字字形的图片资源
    // frameData: 精灵帧数据数组，第0行为数字0的帧数据
    // digitSpacing: 单个数字的宽度，也是数字之间的间距
    // digitHeight: 单个数字的高度
    // velocityX: X方向速度
    // velocityY: Y方向速度
    // 返回值: 最后一个数字的渲染结果状态码
    public final int drawValue(MapImage image, int[][] frameData, int digitSpacing, int digitHeight, int velocityX, int velocityY){
        if(running){
            // Expects a non-negative value; for '-', Character.digit returns -1.
            String valueStr = value + "";
            int renderResult = 0;
            int baseXOffset = frameData[0][0];
            digitBuffer[0][0] = frameData[0][0];
            digitBuffer[0][1] = frameData[0][1];
            digitBuffer[0][2] = frameData[0][2];
            
            // 遍历每个数字字符，逐个渲染到屏幕上
            for(int i = 0; i < valueStr.length(); ++i){
                // frameData must have a single row, because digitBuffer has only one.
                for(int j = 0; j < frameData.length; ++j){
                    // 计算每个数字在位图中的X偏移
                    digitBuffer[j][0] = baseXOffset + Character.digit(valueStr.charAt(i), 10) * digitSpacing;
                }
                // 移动到数字显示位置
               moveTo(posX + i * digitSpacing, y);
               // 渲染当前数字
               renderResult = updateWithImage(image.image, digitBuffer, digitSpacing, digitHeight, posX + i * digitSpacing, targetY, velocityX, velocityY);
            }
            // Only the last digit's result is returned.
            return renderResult;
        }else{
            return 0;
        }
    }
}
