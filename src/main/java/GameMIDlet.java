import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 游戏的主MIDlet类，负责启动游戏、管理画布和生命周期
public class GameMIDlet extends MIDlet{
	// 游戏的主画布
    private GameCanvas canvas; 
    // 当前显示的Display对象
    public static Display display;
    // 记录游戏启动次数
    public static int startCount = 0;
    
    public GameMIDlet(){
        
    }
    
    // 启动游戏应用，第一次启动时创建并启动MoonBoxCanvas，之后直接显示游戏画布
    public final void startApp(){
        // startCount is never reset here, so only the first startApp builds and starts the
        // MoonBoxCanvas. Every later call, such as a resume after pauseApp, goes straight to
        // showCanvas.
        if(startCount == 0){
            //进入游戏
            MoonBoxCanvas moonCanvas = new MoonBoxCanvas(this);
            moonCanvas.startThread();//游戏开始的线程
            startCount++;
        }else{
            showCanvas();
        }
    }

    // 暂停游戏，通知当前画布被隐藏
    public final void pauseApp(){
        // canvas is assigned only in initCanvas, so a pause during the splash has no canvas to hide.
        if(this.canvas != null){
            this.canvas.hideNotify();//暂停按钮的事件
        }
    }
    
    // 销毁游戏应用，停止画布线程
    public final void destroyApp(boolean isOk){
        if(this.canvas != null){
            this.canvas.stopThread();
        }
    }
    
    // 初始化游戏画布
    public void initCanvas(){
        canvas = new GameCanvas(this);
    }
    
    // 显示游戏画布，如果是第一次显示则启动画布线程
    public void showCanvas(){
        // display is static and set only here, so the canvas thread starts once, on the first
        // showCanvas. Later calls only switch the screen and call pauseGame.
        if(display == null){
            display = Display.getDisplay(this);
            this.canvas.startThread();
        }
        display.setCurrent(this.canvas);
        this.canvas.pauseGame();
    }
    
    // 重新创建游戏画布
    public void recreateCanvas(){
        initCanvas();
    }
    
    // 恢复游戏画布，重新显示画布
    public void restoreCanvas(){
        showCanvas();
    }
    
    
    
}
