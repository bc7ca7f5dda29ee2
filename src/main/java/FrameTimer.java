// 声音设置类，保存声音开关和音量，提供音量查询功能
public final class FrameTimer extends Thread{
    // 静态实例
    private static FrameTimer instance = null;
    
    // 声音设置数组
    // sound[0]: 声音开关，1表示开启，0表示关闭
    // sound[1]: 音量，0到100，每次增减20
    private static int[] sound = {1, 60};
    
    static{
        // A single instance is created when the class loads. It is never started here, and run
        // does nothing.
        instance = new FrameTimer();
    }
    
    // 构造函数，设置线程优先级为最低
    public FrameTimer(){
        setPriority(Thread.MIN_PRIORITY); 
    }
    
    // 线程运行方法，当前实现为空
    public final void run(){
        
    }
    
    // 开启声音
    public static final void soundOn(){
        sound[0] = 1;
    }
    
    // 关闭声音
    public static final void soundOff(){
        sound[0] = 0;
    }
    
    // 获取当前音量等级
    // 声音关闭时返回0，否则返回sound[1] / 20
    public static final int getVolume(){
        if(sound[0] == 0){
            return 0;
        }else{
            // With the default volume of 60 this returns 3; after soundOff it returns 0.
            return sound[1] / 20;
        }
    }

    // 降低音量，不低于0
    public static final void decrease(){
        sound[1] = Math.max(0, sound[1] - 20);
    }

    // 提高音量，不高于100
    public static final void increase(){
        sound[1] = Math.min(100, sound[1] + 20);
    }

    
}
