/*
 * Drives the sliding side menu: it inflates the menu layout, wires each row and the logout button
 * to onClick, and onClick turns each view id into an index 0 to 7 for setTabSelection. Indices 1,
 * 2, 3 and 6 swap the content pane by hiding every known fragment and then adding or showing the
 * chosen one, set the visibility of MainActivity's overlay views, and close the sliding menu.
 * Indices 0, 4 and 5 start other screens, and 7 signs the user out. Static fields hold the avatar,
 * name label, logout button, host activity and home fragment, and the reloading flag makes the
 * next collect selection after a logout build a fresh CollectFragment.
 */
package com.valrovo.jidepi.sliding.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.valrovo.jidepi.MainActivity;
import com.valrovo.jidepi.R;
import com.valrovo.jidepi.activity.AlterUseData;
import com.valrovo.jidepi.activity.DialogActivity;
import com.valrovo.jidepi.task.cache.ImageLoader;
import com.valrovo.jidepi.tool.MySharedPreferences;
import com.valrovo.jidepi.tool.PrintTool;
import com.valrovo.jidepi.utils.Constants;

import java.util.List;

public class MenuFragment extends Fragment  implements View.OnClickListener{

	/**
	 * Menu rows; init registers this fragment as the click listener on each one.
	 */
	private LinearLayout lin_geren,lin_shouye,lin_shoucang,lin_zuozhe,lin_haoping,lin_fenxiang,lin_connection;

	/**
	 * Static, so it points at the avatar view of the most recently created menu view.
	 */
	public static ImageView left_fragment_ima;
	private	ProgressBar pb_uploading;
	private View menView;
	public static TextView fragment_tv;
	private MySharedPreferences sp;

	/**
	 * Static, so the home fragment instance outlives any single MenuFragment; hideFragments and
	 * case 1 both read it.
	 */
	public static HomeFragment homeFragment=null;

	public CollectFragment collectFragment=null;

	private AuthorFragment authorFragment=null;
	private ConnectionFragment connectionFragment=null;
	public static Button logout;
	private LinearLayout lin_login;
	public static Activity menuActivity;
	FragmentManager fragmentManager;
	private static ImageLoader mImageLoader;
	public static MenuFragment menuFragment = null;
	/**
	 * Set to true by the logout branch and cleared by the collect branch, which forces one new
	 * CollectFragment instead of showing the old one.
	 */
	public static boolean reloading = false;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			


		
		// Inflated without attaching to the container; init finds every child through menView, so
		// this must run first.
		menView = inflater.inflate(R.layout.left_menu, container, false);
		fragmentManager = getFragmentManager();
		menuActivity = getActivity();
		// The loader must exist before init runs, because init ends with name(), which calls
		// mImageLoader.DisplayImage.
		mImageLoader = new ImageLoader(menuActivity);
		sp  = new MySharedPreferences(getActivity());
		sp.lInFormation();
		init();
		
		return menView;
	}
	
	public ImageLoader getImageLoader(){
		return mImageLoader;
	}
	private void init() {


		lin_login = (LinearLayout) menView.findViewById(R.id.lin_login);
		lin_login.setOnClickListener(this);
		
		lin_shouye = (LinearLayout) menView.findViewById(R.id.lin_shouye);
		lin_shouye.setOnClickListener(this);
		
		lin_shoucang = (LinearLayout) menView.findViewById(R.id.lin_shoucang);
		lin_shoucang.setOnClickListener(this);
		
		lin_zuozhe= (LinearLayout) menView.findViewById(R.id.lin_zuozhe);
		lin_zuozhe.setOnClickListener(this);
		
		lin_haoping= (LinearLayout) menView.findViewById(R.id.lin_haoping);
		lin_haoping.setOnClickListener(this);
		
		lin_fenxiang= (LinearLayout) menView.findViewById(R.id.lin_fenxiang);
		lin_fenxiang.setOnClickListener(this);
		
		lin_connection= (LinearLayout) menView.findViewById(R.id.lin_connection);
		lin_connection.setOnClickListener(this);
		
		logout= (Button) menView.findViewById(R.id.logout);
		logout.setOnClickListener(this);

		
		left_fragment_ima = (ImageView) menView.findViewById(R.id.left_fragment_ima);
		
		pb_uploading = (ProgressBar) menView.findViewById(R.id.pb_uploading);
		fragment_tv =  (TextView) menView.findViewById(R.id.fragment_tv);
		name();
		
	}

	/**
	 * Fills the header only when Constants.name is non-empty; otherwise it leaves the current
	 * avatar, label and logout visibility unchanged.
	 */
	public void name(){ 
	  if(!Constants.name.equals("")){
           mImageLoader.DisplayImage(Constants.figureurl, left_fragment_ima, false);
           Log.i("tag1","figureurl:"+Constants.figureurl);
         fragment_tv.setText(Constants.nickname);
         logout.setVisibility(View.VISIBLE);
      }
	}
	
	private void givelike(Context context) {
		 String pName = context.getPackageName();
		 Uri uri = Uri.parse("market://details?id=" + pName);
		 Intent i = new Intent(Intent.ACTION_VIEW, uri);
		 List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i, PackageManager.GET_INTENT_FILTERS);
		 if (list != null && list.size() > 0) {

		        startActivity(i);
		    }
		 
		    }
	
    int index=-1;
	/**
	 * A transaction is opened for every index, but only cases 1, 2, 3 and 6 add to it and commit
	 * it.
	 */
	public void setTabSelection(int i) {

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Intent intent = null;
		switch (i) {
			case 0:
				// An empty loginmold opens LoginFragment and "手机" opens AlterUseData; any other
				// value leaves intent null.
				if(Constants.loginmold.equals("")){
					intent = new Intent(MainActivity.activity,LoginFragment.class);
				}else if(Constants.loginmold.equals("手机")){
					intent = new Intent(MainActivity.activity,AlterUseData.class);
				}

				MainActivity.activity.startActivityForResult(intent, 0);
			    getActivity().overridePendingTransition(R.anim.activity_open_enter, 0);
				break;
				
			case 1:
				
				// Hides every fragment created so far, so only the one shown or added below stays
				// visible in R.id.content.
				hideFragments(transaction);
				if (homeFragment == null) {

					
					// Created on the first selection only; later selections show the same
					// instance.
					homeFragment = new HomeFragment("This is n Menu",
							R.layout.activity_main);
					transaction.add(R.id.content,homeFragment);
						 
					
				} else {
					
					transaction.show(homeFragment);
					
				}
				    // The home screen shows none of the five overlay views.
				    MainActivity.activity.gr_ray.setVisibility(View.GONE);
					MainActivity.activity.zuozhe_ray.setVisibility(View.GONE);
					MainActivity.activity.haoping_ray.setVisibility(View.GONE);
					MainActivity.activity.fenxiang_ray.setVisibility(View.GONE);
					MainActivity.activity.connection_ray.setVisibility(View.GONE);
				transaction.commit();
				 ((MainActivity) getActivity()).getSlidingMenu().toggle();
				break;
            case 2:
				hideFragments(transaction);
				// After a logout, reloading is true, so this branch adds a new CollectFragment and
				// clears the flag. The earlier instance was hidden above and is not removed here.
				if (collectFragment == null || reloading) {
					if(reloading) reloading = false;
					collectFragment = new CollectFragment();
					transaction.add(R.id.content,collectFragment);
					
					 
				} else {
					transaction.show(collectFragment);
					
				}
				MainActivity.activity.gr_ray.setVisibility(View.GONE);
				MainActivity.activity.zuozhe_ray.setVisibility(View.GONE);
				MainActivity.activity.haoping_ray.setVisibility(View.GONE);
				MainActivity.activity.fenxiang_ray.setVisibility(View.GONE);
				MainActivity.activity.connection_ray.setVisibility(View.GONE);
				transaction.commit();
				 ((MainActivity) getActivity()).getSlidingMenu().toggle();
				break;
            case 3:
				hideFragments(transaction);
				if (authorFragment == null) {

					authorFragment = new AuthorFragment();
					transaction.add(R.id.content,authorFragment);
					 
					
				} else {
					transaction.show(authorFragment);
					
				}
					// The author screen shows only zuozhe_ray.
					MainActivity.activity.gr_ray.setVisibility(View.GONE);
					MainActivity.activity.haoping_ray.setVisibility(View.GONE);
					MainActivity.activity.fenxiang_ray.setVisibility(View.GONE);
					MainActivity.activity.connection_ray.setVisibility(View.GONE);
					MainActivity.activity.zuozhe_ray.setVisibility(View.VISIBLE);
				transaction.commit();
				 ((MainActivity) getActivity()).getSlidingMenu().toggle();
				break;
			case 4:
				// The menu closes whether or not a market app was found.
				givelike(getActivity());
				 ((MainActivity) getActivity()).getSlidingMenu().toggle();
				break;
			case 5:
                 // Opens the share dialog with single-space placeholder extras under request code
                 // 1; the sliding menu is not toggled here.
                 Intent intents= new Intent(MainActivity.activity,DialogActivity.class);
                 intents.putExtra("from", "menu");
                 intents.putExtra("share_title", " ");
                 intents.putExtra("share_summary", " ");
                 intents.putExtra("share_url", " ");
                 intents.putExtra("share_imgurl", " ");
   			  MainActivity.activity.startActivityForResult(intents, 1);
				break;
				
			case 6:
				hideFragments(transaction);
				if (connectionFragment == null) {
					connectionFragment = new ConnectionFragment();
					transaction.add(R.id.content,connectionFragment);
					
				     
				} else {
					transaction.show(connectionFragment);
					
				}
					// The connection screen shows only connection_ray.
					MainActivity.activity.gr_ray.setVisibility(View.GONE);
					MainActivity.activity.haoping_ray.setVisibility(View.GONE);
					MainActivity.activity.fenxiang_ray.setVisibility(View.GONE);
					MainActivity.activity.zuozhe_ray.setVisibility(View.GONE);
					MainActivity.activity.connection_ray.setVisibility(View.VISIBLE);
				transaction.commit();
				 ((MainActivity) getActivity()).getSlidingMenu().toggle();
				
				break;
			case 7:
				// The SDK is initialised before any getPlatform call below.
				ShareSDK.initSDK(getActivity(),"YOUR_SHARESDK_APP_KEY");
				// When LoginFragment.plat is set, only that account is removed; otherwise each of
				// QQ, Wechat and SinaWeibo is checked, and every one with valid authorization is
				// removed.
				if (LoginFragment.plat != null) {
					LoginFragment.plat.removeAccount();
				}else{
					Platform platqq = ShareSDK.getPlatform(QQ.NAME);
				    if (platqq.isAuthValid()) {
				    	System.err.println("platqq.isAuthValid()====="+platqq.isAuthValid());
				    	platqq.removeAccount();}
				    Platform platwechat = ShareSDK.getPlatform(Wechat.NAME);
				    if (platwechat.isAuthValid()) {
				    	System.err.println("platqq.isAuthValid()====="+platqq.isAuthValid());
				    	platwechat.removeAccount();}
				    Platform platweibo = ShareSDK.getPlatform(SinaWeibo.NAME);
				    if (platweibo.isAuthValid()) {
				    	System.err.println("platqq.isAuthValid()====="+platqq.isAuthValid());
				    	platweibo.removeAccount();}
				}
				
				
				
				// Stores five empty strings as the login data, puts back the default avatar and
				// label, and hides logout. reloading makes the next collect selection rebuild its
				// fragment. The menu stays open and no transaction is committed.
				sp.sInFormation("", "", "","","");
				left_fragment_ima.setImageResource(R.drawable.login_touxiang60x60);
				fragment_tv.setText(R.string.left_menu1);
				logout.setVisibility(View.GONE);
				reloading = true;
				break;
	
		default:
			break;
		}
		
		
	}
	
	
	
	@Override
	public void onClick(View v) {
		// Each view id maps to one setTabSelection index; ids not listed are ignored.
		switch (v.getId()) {
		case R.id.lin_login:
			setTabSelection(0);
			break;
		case R.id.lin_shouye:
			setTabSelection(1);
			
			break;
			
	    case R.id.lin_shoucang:
	    	setTabSelection(2);
			break;
			
		case R.id.lin_zuozhe:
			setTabSelection(3);
			break;
			
		case R.id.lin_haoping:
			setTabSelection(4);
			break;
		case R.id.lin_fenxiang:
			setTabSelection(5);
			break;
		case R.id.lin_connection:
			setTabSelection(6);
			break;
		case R.id.logout:
			setTabSelection(7);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Only non-null fragments are hidden; a null entry means that screen has not been created yet.
	 */
	private void hideFragments(FragmentTransaction transaction) {

		if (homeFragment != null) {
			transaction.hide(homeFragment);
		}
		if (collectFragment != null) {
			transaction.hide(collectFragment);
		}
		if (authorFragment != null) {
			transaction.hide(authorFragment);
		}
		if (connectionFragment != null) {
			transaction.hide(connectionFragment);
		}
		
		
	}
	
	   @Override
		public void onDestroyView() {
			super.onDestroyView();
		}
	
	/**
	 * Writes an info message through PrintTool under the MenuFragment tag.
	 */
	private void log (String values){
		PrintTool.Log_i("MenuFragment", values);
	}
	
	
}
