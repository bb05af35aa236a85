package scratch;
import android.opengl.GLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
@RunWith(RobolectricTestRunner.class)
public class GlTest {
  @Test public void t() throws Exception {
    GLSurfaceView v = new GLSurfaceView(RuntimeEnvironment.getApplication());
    v.setEGLContextClientVersion(2);
    v.setRenderer(new GLSurfaceView.Renderer(){
      public void onSurfaceCreated(GL10 gl, EGLConfig c){ System.out.println("CREATED "+Thread.currentThread()); }
      public void onSurfaceChanged(GL10 gl, int w, int h){ System.out.println("CHANGED "+w+" "+h); }
      public void onDrawFrame(GL10 gl){ }
    });
    v.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    v.queueEvent(new Runnable(){ public void run(){ System.out.println("QUEUED "+Thread.currentThread()); }});
    Thread.sleep(500);
    System.out.println("OK");
  }
}
