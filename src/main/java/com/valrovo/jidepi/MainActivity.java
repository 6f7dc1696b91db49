/*
 * Main screen: it places a home fragment beside a sliding side menu and can offer an app update.
 * On a launch where a preference flag is still unset, a worker thread fetches version JSON and
 * posts message 1 to mHandler. Back on the main thread, the handler parses tips, version and URL,
 * compares the version with the installed one, and shows a dialog whose confirm button queues an
 * APK download through DownloadManager. Pressing back twice within two seconds ends the process,
 * and a static field exposes the live instance between onCreate and onDestroy.
 */
package com.valrovo.jidepi;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;
import com.umeng.analytics.MobclickAgent;
import com.valrovo.jidepi.sliding.fragment.HomeFragment;
import com.valrovo.jidepi.sliding.fragment.MenuFragment;
import com.valrovo.jidepi.tool.MySharedPreferences;
import com.valrovo.jidepi.tool.PrintTool;
import com.valrovo.jidepi.utils.Constants;
import com.valrovo.jidepi.utils.getJson;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SlidingActivity {

    /**
     * tips
     */
    private String tips;
    /**
     * new Version
     */
    private String serverVersion;
    /**
     * down url
     */
    private String downUrl;

    private MySharedPreferences sp;
    /**
     *  get service version of json data
     */
    private String versionJson;
    MenuFragment menuFragment = null;

    public static MainActivity activity;

    /**
     * left button
     */
    public RelativeLayout   gr_ray, zuozhe_ray, haoping_ray, fenxiang_ray, connection_ray;


    /**
     * Built while the activity is constructed on the main thread, so messages posted from the
     * worker threads are handled on the UI thread, where dialogs and toasts may be shown; code 1
     * means the JSON fetch has returned.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case 1:
                    // A failed parse leaves serverVersion at the installed version set in
                    // onCreate, so isNeedUpdate then returns false and no dialog appears.
                    parseJsonVersion();
                    // it need update??
                    if(isNeedUpdate()){
                        // The dialog is offered only when the server supplied a non-empty URL;
                        // otherwise code 404 is posted back to this same handler.
                        if(downUrl !=null && !downUrl.equals("")){
                            showUpdateDialog();
                        }else{
                            Message m = new Message();
                            m.what = 404;
                            mHandler.sendMessage(m);
                        }
                    }
                    break;
                case 404:
                    Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_content);

        sp = new MySharedPreferences(getApplicationContext());
        // Seeding with the installed version keeps isNeedUpdate false until parseJsonVersion
        // replaces it with the server value.
        serverVersion = getVersion();
        boolean isRun = sp.lIsRunUpdateTips();
        // getServiceVersion returns as soon as its own thread starts, so the flag is saved without
        // waiting for the fetch and later launches skip the check even if it failed.
        if(!isRun){
            new Thread(){
                @Override
                public void run() {
                    getServiceVersion();
                    sp.sIsRunUpdateTips(true);
                }
            }.start();
        }

        Constants.applySelectedColor(this);
        setBehindContentView(R.layout.frame_menu);
        FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();
        menuFragment = new MenuFragment();
        fragmentTransaction.replace(R.id.menu, menuFragment);
        // The home fragment is stored in a static field of MenuFragment before it is added to the
        // content frame.
        MenuFragment.homeFragment = new HomeFragment("Welcome", R.layout.activity_main);
        fragmentTransaction.add(R.id.content,
                MenuFragment.homeFragment);
        fragmentTransaction.commit();

        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidth(0);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffset(100);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // Set only after the menu and fragments are configured; onDestroy clears it, so readers
        // must allow for null.
        activity=this;

        gr_ray=(RelativeLayout)findViewById(R.id.gr_ray);
        zuozhe_ray=(RelativeLayout)findViewById(R.id.zuozhe_ray);
        haoping_ray=(RelativeLayout)findViewById(R.id.haoping_ray);
        fenxiang_ray=(RelativeLayout)findViewById(R.id.fenxiang_ray);
        connection_ray=(RelativeLayout)findViewById(R.id.connection_ray);



    }

    @Override
    public void onResume() {
        super.onResume();
        menuFragment.name();
        MobclickAgent.onResume(this);

    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                toggle();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showLeftMenu(View v){
        getSlidingMenu().showMenu();
    }

    @Override
    public void onDestroy(){
        // Cleared before the superclass teardown so the static field does not keep a destroyed
        // activity reachable.
        activity=null;
        super.onDestroy();
    }

    private static boolean isExit = false;
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        if(keyCode ==KeyEvent.KEYCODE_BACK){
            // Every back release both arms or triggers the double-press exit and opens the sliding
            // menu; returning false leaves the event unconsumed.
            exitBy2Click();
            getSlidingMenu().showMenu();
        }
        return false;
    }

    private void exitBy2Click(){
        // isExit is static and is reset by a Timer thread after 2000 ms, so a second back press
        // inside that window calls finish and System.exit.
        if(!isExit){
            isExit=true;
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        }else {
            finish();
            System.exit(0);
        }
    }

    /**
     * 更新小窗口
     */
    private void showUpdateDialog(){
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(tips)
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The download is limited to Wi-Fi with roaming disallowed and is
                                // saved as jidepi.apk in the app's external Downloads folder; the
                                // returned id is stored in preferences.
                                DownloadManager.Request request=new DownloadManager.Request(Uri.parse(downUrl));
                                log("downUrl:"+downUrl);
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                                request.setTitle("");
                                request.setDescription("比格漫画下载中");
                                request.setAllowedOverRoaming(false);
                                request.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, "jidepi.apk");
                                DownloadManager downManager=(DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                                Long id = downManager.enqueue(request);
                                sp.sDownID(id);

                            }
                        })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 是否需要更新
     * @return
     */
    private Boolean isNeedUpdate(){
        String appVersion = getVersion();
        // Any difference in the version string counts as an update, so a server value of 1.2
        // against an installed 1.3 also returns true.
        if(serverVersion.equals(appVersion)){
            return false;
        }else{
            return true;
        }
    }



    /**
     * Parse json data into tips, server version and download url
     */
    protected void parseJsonVersion(){
        // An empty or missing response posts code 0, which the handler's switch has no case for,
        // and leaves the fields unchanged.
        if(versionJson==null || versionJson.equals("")){
            Message m = new Message();
            m.what =0;
            mHandler.sendMessage(m);
            return;
        }
        try {
            JSONObject obj = new JSONObject(versionJson);
            tips = obj.getString("tips");
            String versionTemp  = obj.getString("version");
            downUrl = obj.getString("url");
            // Only the text after the last slash is kept: "apk/2.1.0" gives "2.1.0", and with no
            // slash lastIndexOf is -1 and the whole string stays.
            int pos = versionTemp.lastIndexOf("/");
            serverVersion = versionTemp.substring(pos+1, versionTemp.length());
        } catch (JSONException e) {
            Message m = new Message();
            m.what =0;
            mHandler.sendMessage(m);
            e.printStackTrace();
        }

    }



    /**
     * get json data
     */
    private void getServiceVersion(){
        // versionJson is written on this thread and read on the main thread once message 1
        // arrives; message 1 is posted whether or not the fetch returned data.
        new Thread(){
            @Override
            public void run() {
                String url = "http://api.app.example/Getpacdata/version";
                versionJson = getJson.getJsonString(url);
                Message m = new Message();
                m.what =1;
                mHandler.sendMessage(m);
            };
        }.start();
    }

    /**
     * return the current Application version number
     * @return
     */
    public String getVersion() {
        PackageManager manager;
        PackageInfo info = null;
        String versionName = null;
        try {
            manager = this.getPackageManager();
            info = manager.getPackageInfo(this.getPackageName(), 0);
            // On any exception the lookup leaves versionName null, and that null is returned.
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private void log(String s){
        PrintTool.Log_i("MainActivity", s);
    }
}
