// 帧率计时器类，提供帧率查询功能
public final class FrameTimer extends Thread{
    // 静态帧率计时器实例
    private static FrameTimer instance = null;
    
    // 帧率计时数组
    // timing[0]: 计时器状态，1表示开启，0表示关闭
    // timing[1]: 帧率基数
    private static int[] timing = {1, 60};
    
    static{
        // A single instance is created when the class loads. It is never started here, and run
        // does nothing.
        instance = new FrameTimer();
    }
    
    // 构造函数，设置线程优先级为最低
    public FrameTimer(){
        // Priority 1 is Thread.MIN_PRIORITY.
        setPriority(1); 
    }
    
    // 线程运行方法，当前实现为空
    public final void run(){
        
    }
    
    // 开启帧率计时器
    public static final void startTiming(){
        timing[0] = 1;
    }
    
    // 关闭帧率计时器
    public static final void stopTiming(){
        timing[0] = 0;
    }
    
    // 获取当前帧率
    // 计时器关闭时返回0，否则返回timing[1] / 20
    public static final int getFrameRate(){
        if(timing[0] == 0){
            return 0;
        }else{
            // With the default base of 60 this returns 3; after stopTiming it returns 0.
            return timing[1] / 20;
        }
    }

    // 降低帧率基数，不低于0
    public static final void decrease(){
        timing[1] = Math.max(0, timing[1] - 20);
    }

    // 提高帧率基数，不高于100
    public static final void increase(){
        timing[1] = Math.min(100, timing[1] + 20);
    }

    
}
