/*
 * Shows a draggable overlay window with an Abort button while a campaign runs. It binds to
 * CallTestService on creation so the button can reach the running campaign through CallTestBinder.
 * Pressing Abort aborts the campaign if the bind has connected, then removes the overlay and stops
 * this service. The service is only started, never bound, since onBind returns null.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import uk.co.talridor.rantcell.freeapppro.common.R;

public class FloatingWindow extends Service implements ServiceConnection {

  WindowManager windowManager;
  Button abort;
  View popupView;
  LayoutInflater layoutInflater;

  private CallTestBinder mBinder;

  private FWServiceHandler mServiceHandler;

  @Override
  public void onCreate() {
    super.onCreate();
    // Binding with BIND_AUTO_CREATE creates CallTestService if needed; mBinder is filled in
    // asynchronously by onServiceConnected.
    bindService(new Intent(this, CallTestService.class), this, BIND_AUTO_CREATE);

    windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
    layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

    popupView = layoutInflater.inflate(R.layout.popup, null);
    abort = (Button) popupView.findViewById(R.id.btnAbort);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600);

    popupView.setLayoutParams(params);
    // From Android O onward overlays must use TYPE_APPLICATION_OVERLAY; older releases use
    // TYPE_PHONE.
    int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_PHONE;
    // 700 by 600 pixel translucent window centred on screen; FLAG_NOT_FOCUSABLE leaves key input
    // to the windows behind it.
    final WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(700, 600, overlayType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    parameters.gravity = Gravity.CENTER;
    parameters.x = 0;
    parameters.y = 0;

    windowManager.addView(popupView, parameters);

    // Lets the popup be dragged around the screen
    popupView.setOnTouchListener(new View.OnTouchListener() {
      // Refers to the same params object passed to addView, so moves update the live layout.
      WindowManager.LayoutParams updatedParameters = parameters;
      double x;
      double y;
      double pressedX;
      double pressedY;

      @Override
      public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            x = updatedParameters.x;
            y = updatedParameters.y;

            pressedX = event.getRawX();
            pressedY = event.getRawY();
            break;
          case MotionEvent.ACTION_MOVE:
            // New position is the start position plus the finger's travel, e.g. a window at (0,0)
            // pressed at raw (300,400) and moved to (350,380) moves to (50,-20).
            updatedParameters.x = (int) (x + (event.getRawX() - pressedX));
            updatedParameters.y = (int) (y + (event.getRawY() - pressedY));
            windowManager.updateViewLayout(popupView, updatedParameters);
            break;
          case MotionEvent.ACTION_UP:
            break;
          default:
            break;
        }
        return false;

      }
    });

    abort.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // mBinder is null until the bind to CallTestService connects; the popup then only closes.
        if (mBinder != null) {
          mBinder.abortCampaign();


        }
        windowManager.removeView(popupView);
        stopSelf();

      }
    });


  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops the binding made in onCreate so CallTestService is not kept alive by this service.
    unbindService(this);
    stopSelf();
    // The abort button may already have removed the popup
    if (popupView.getWindowToken() != null) {
      windowManager.removeView(popupView);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    this.mBinder = (CallTestBinder) service;
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    this.mBinder = null;
  }

  // Handler that receives messages from the thread
  private final class FWServiceHandler extends Handler {
    /**
     * Runs handleMessage on the given looper; msg.arg1 is expected to carry a start id.
     */
    public FWServiceHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      // Stop the service using the startId, so that we don't stop
      // the service in the middle of handling another job
      stopSelfResult(msg.arg1);
    }
  }


}
