/*
 * Lets a signed-in user change their nickname and, optionally, their avatar, then saves both to
 * the server and to local preferences. Tapping the avatar opens a dialog to pick a gallery image
 * or take a photo. Either image goes to the system crop activity, which writes a 200×200 JPEG to
 * tailorFile and sets isTailor. On send, a cropped avatar is first uploaded on a worker thread to
 * an image host, whose returned link goes into the profile request; without a crop, the current
 * avatar link is sent unchanged. Results reach the UI through handler, using the httpFlag_* codes
 * as message types.
 */
package com.valrovo.jidepi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovo.jidepi.R;
import com.valrovo.jidepi.drawback.SildingFinishLayout;
import com.valrovo.jidepi.task.cache.ImageLoader;
import com.valrovo.jidepi.task.util.FileManager;
import com.valrovo.jidepi.tool.HttpResponseListener;
import com.valrovo.jidepi.tool.MyHttpRequest;
import com.valrovo.jidepi.tool.MySharedPreferences;
import com.valrovo.jidepi.tool.PrintTool;
import com.valrovo.jidepi.utils.Constants;

import java.io.File;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改用户资料
 */
public class AlterUseData extends Activity implements View.OnClickListener,HttpResponseListener{
	private LinearLayout linear_back;
	private ImageView img_head;
	private EditText et_nickname;
	private String nickname;
	private TextView tv_send;
	private ProgressBar pb_uploading;
	private MySharedPreferences sp;
	private static ImageLoader mImageLoader;
	/**
	 * Path the crop activity writes to. The same file is previewed in img_head and uploaded on
	 * send, so all three steps must use this one path.
	 */
	private final String tailorFile=FileManager.getGroceriesFilePath()+"/"+Constants.name+"head0.jpg";
	/**
	 * Becomes true once a crop has finished and never goes back to false. It decides whether send
	 * uploads tailorFile first and whether response() stores linkurl as the new avatar.
	 */
	private boolean isTailor=false;

	/**
	 * These codes serve as MyHttpRequest flags and as handler message types. They must stay
	 * distinct from one another and from the crop request code 1 in onActivityResult.
	 */
	private final int httpFlag_tailor_head=0;
	private final int httpFlag_head=1;
	private final int httpFlag_headF=3;
	private final String alterHeadHttp="http://api.comics.example/Getpacdata/touxiangupdate";

	/**
	 * Sent as a plain form field with every avatar upload in httpPostFile.
	 */
	private final String Token="YOUR_TIETUKU_TOKEN";


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sp=new MySharedPreferences(getApplicationContext());

		setContentView(R.layout.activity_alter_use_data);
		initView();
	}

	private RelativeLayout long_linay;
	private void initView(){
		long_linay=(RelativeLayout)findViewById(R.id.long_linay);
		SildingFinishLayout mSildingFinishLayout=(SildingFinishLayout)findViewById(R.id.sildingFinishLayout);
		mSildingFinishLayout.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {

			@Override
			public void onSildingFinish() {
				finish();
				overridePendingTransition(0, R.anim.activity_close_out);
			}
		});
		// Swiping the layout closes the screen with the same close animation that the back row
		// uses.
		mSildingFinishLayout.setTouchView(long_linay,true);


		linear_back=(LinearLayout)findViewById(R.id.linear_back);
		img_head=(ImageView)findViewById(R.id.img_head);
		et_nickname=(EditText)findViewById(R.id.et_nickname);
		tv_send=(TextView)findViewById(R.id.tv_send);
		pb_uploading=(ProgressBar)findViewById(R.id.pb_uploading);

		linear_back.setOnClickListener(this);
		img_head.setOnClickListener(this);
		tv_send.setOnClickListener(this);

		// The nickname field and avatar preview are prefilled from the globals in Constants, so an
		// untouched send re-posts the current values.
		et_nickname.setText(Constants.nickname);


		mImageLoader=new ImageLoader(getApplicationContext());
		mImageLoader.DisplayImage(Constants.figureurl,img_head,false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.base_slide_right_out);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.linear_back:

			overridePendingTransition(0, R.anim.activity_close_out);
			finish();
			break;

		case R.id.tv_send:
			nickname=et_nickname.getText().toString();
			// An empty field is rejected, and so is the literal text "null", since that same
			// string would be sent as the nickname.
			if((nickname==null)||(nickname.equals(""))||(nickname.equals("null"))){
				toast("昵称不能为空");
			}else{
				toast("正在发送");
				pb_uploading.setVisibility(View.VISIBLE);
				// Send stays disabled while a request is running. Only the httpFlag_headF branch
				// of handler turns it back on; on success the activity finishes.
				tv_send.setClickable(false);
				// The upload does network I/O, so it runs on a new thread; httpPostFile then makes
				// the profile request itself. Without a crop, the profile request goes out
				// directly, keeping the current avatar link.
				if(isTailor){
					new Thread(){
						@Override
						public void run(){
							httpPostFile(tailorFile, "http://up.tietuku.com/");
						}
					}.start();

				}else{
					MyHttpRequest mMyHttpRequest=new MyHttpRequest(alterHeadHttp, this,httpFlag_head,"POST");
					mMyHttpRequest.setParams("name", Constants.name);
					mMyHttpRequest.setParams("nickname", nickname);
					mMyHttpRequest.setParams("touxiang", Constants.figureurl);
					mMyHttpRequest.connect();
				}
			}
			break;

		case R.id.img_head:
			showDialog();

			break;
		}
	}

	private void showDialog() {
		new AlertDialog.Builder(this)
		.setTitle("修改头像")
		.setItems(new String[] { "本地图片", "拍照" }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent intentFromGallery = new Intent();
					intentFromGallery.setType("image/*"); // 设置文件类型
					intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intentFromGallery,
							IMAGE_REQUEST_CODE);
					break;
				case 1:

					Intent intentFromCapture = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// 判断存储卡是否可以用，可用进行存储
					if (FileManager.hasSDCard()) {
						// The photo is written to a fixed file in external storage, and
						// CAMERA_REQUEST_CODE reads it back from the same path. Without an SD
						// card, no output path is set and the camera result later does nothing.
						intentFromCapture.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(Environment
										.getExternalStorageDirectory(),
										IMAGE_FILE_NAME)));
					}

					startActivityForResult(intentFromCapture,
							CAMERA_REQUEST_CODE);
					break;
				}
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}


	/**
	 * The request codes 10 and 11 and the crop code 1 must all differ, because onActivityResult
	 * routes on them alone.
	 */
	private static final int IMAGE_REQUEST_CODE = 10;
	private static final int CAMERA_REQUEST_CODE = 11;
	private static final String IMAGE_FILE_NAME = "camera_faceImage.jpg";
	private String selectHeadFilePath;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than a cancel is handled, including custom result codes.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			// 如果是直接从相册获取
			case IMAGE_REQUEST_CODE:
				selectHeadFilePath = null; // 不沿用上次选的图片
				Uri u = data.getData();
				if (u.toString().startsWith("file")) {
					selectHeadFilePath = URLDecoder.decode(u.toString().trim()
							.substring(7));
				} else if (u.toString().startsWith("content")) {
					String[] proj = { MediaStore.Images.Media.DATA };
					// For a content URI, the file path is read from the first row of the media
					// DATA column. If the cursor is null, the path stays null.
					Cursor actualimagecursor = managedQuery(u, proj, null, null,
							null);
					if (actualimagecursor != null) {
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						selectHeadFilePath = actualimagecursor
								.getString(actual_image_column_index);
					}
				}
				// String.valueOf turns a null path into "null", which fails the extension test, so
				// an unresolved image gets the unknown-format toast rather than a crash here. Only
				// names ending in jpg or png go on to cropping.
				String fileType = String.valueOf(selectHeadFilePath).toLowerCase();
				if (!fileType.endsWith("jpg") && !fileType.endsWith("png")) {
					Toast.makeText(this, "未知的文件格式~", Toast.LENGTH_SHORT).show();
					break;
				}

				// The original URI, not the resolved path, goes to the crop activity.
				startPhotoZoom(data.getData());

				break;
			// 调用相机拍照
			case CAMERA_REQUEST_CODE:
				// This reads the same external-storage file that showDialog told the camera to
				// write.
				if (FileManager.hasSDCard()) {
					File tempFile = new File(
							Environment.getExternalStorageDirectory()
							+ "/" + IMAGE_FILE_NAME);
					startPhotoZoom(Uri.fromFile(tempFile));
				}

				break;
			// 取得裁剪后的图片
			case 1:
				// Code 1 is the crop request started in startPhotoZoom. The cropped file is loaded
				// through handler.
				handler.sendEmptyMessage(httpFlag_tailor_head);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startPhotoZoom(Uri uri) {
		try{
			// The crop asks for a 1:1 area scaled to 200×200. With return-data false, no bitmap
			// comes back in the Intent; the JPEG is written to tailorFile instead.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
			intent.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// outputX,outputY 是剪切的图片的宽高
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + tailorFile));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true); // no face detection
			startActivityForResult(intent, 1);
		}catch(OutOfMemoryError e){
			handler.sendEmptyMessage(httpFlag_headF);
		}
	}

	/**
	 * Created on the main thread, so every UI change from the upload thread and from response() is
	 * posted here. A crop result marks isTailor before decoding tailorFile; if decoding gives
	 * null, the old preview is kept.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case httpFlag_tailor_head://剪切成功之后
				isTailor=true;
				Bitmap bitmap=FileManager.getDiskBitmap(tailorFile);
				if(bitmap!=null){
					img_head.setImageBitmap(bitmap);
				}
				break;
			case httpFlag_head:
				pb_uploading.setVisibility(View.GONE);
				overridePendingTransition(0, R.anim.activity_close_out);
				finish();
				break;
			case httpFlag_headF:
				pb_uploading.setVisibility(View.GONE);
				tv_send.setClickable(true);
				Toast.makeText(AlterUseData.this, "发送失败", Toast.LENGTH_LONG).show();
				break;
			}
		}

	};

	/**
	 * Posts the file as multipart form data. On HTTP 200, it reads "linkurl" from the JSON body
	 * and starts the profile request with that link. Any non-200 status or exception sends
	 * httpFlag_headF and returns false. The return value is not used by the caller.
	 */
	private boolean httpPostFile(String filePath,String URLString) {
		try {
			File file=new File(filePath);
			HttpPost httppost = new HttpPost(URLString);
			    MultipartEntity reqEntity = new MultipartEntity();
		            FileBody bin = new FileBody(file);  
		            // The deadline is the current Unix time in seconds plus 60, e.g.
		            // 1,000,000,000,000 ms gives "1000000060".
		            reqEntity.addPart("deadline", new StringBody((System.currentTimeMillis()/1000+60)+""));    
		            reqEntity.addPart("aid", new StringBody("YOUR_TIETUKU_AID"));    
		            reqEntity.addPart("Token", new StringBody(Token));    
		            reqEntity.addPart("file", bin);
		            httppost.setEntity(reqEntity);
		            log("开始连接贴图库");
		            HttpClient httpclient = new DefaultHttpClient();
		            HttpResponse response = httpclient.execute(httppost);
		            int statusCode = response.getStatusLine().getStatusCode();  
		            if (statusCode != HttpStatus.SC_OK) {  
		            	//异常处理
		                log("返回码："+response.getStatusLine().toString());
		                handler.sendEmptyMessage(httpFlag_headF);
		                return false;
		            }
		            String json = EntityUtils.toString(response.getEntity());
		            JSONObject jsObj=new JSONObject(json);
		            // getString throws if "linkurl" is missing, so that case ends in the catch and
		            // is reported as a failure.
		            linkurl=jsObj.getString("linkurl");
		            if(linkurl!=null){
		            	MyHttpRequest mMyHttpRequest=new MyHttpRequest(alterHeadHttp, this,httpFlag_head,"POST");
		            	mMyHttpRequest.setParams("name", Constants.name);
		            	// This falls back to the stored nickname if the field value is empty or
		            	// "null".
		            	if((nickname==null)||(nickname.equals(""))||(nickname.equals("null"))){
		            		mMyHttpRequest.setParams("nickname", Constants.nickname);
		            	}else{
		            		mMyHttpRequest.setParams("nickname", nickname);
		            	}
		            	mMyHttpRequest.setParams("touxiang",linkurl);
		            	mMyHttpRequest.connect();
		            }
		            log("linkurl："+linkurl);
		            return true;
		} catch (Exception e) {
			log("Exception："+e.toString());
			handler.sendEmptyMessage(httpFlag_headF);
		}
		return false;
	}
	private String linkurl;
	@Override
	public void response(int code, String body, int flag) {
		switch(flag){
		case httpFlag_head:
				try {
					JSONObject jsObj=new JSONObject(body);
					String statue=jsObj.getString("statue");
					if(statue.equals("succeed")){
						if(isTailor){
							sp.sInFormation(null, null, nickname, null, linkurl);
						}else{
							sp.sInFormation(null, null, nickname, null, null);
						}
						handler.sendEmptyMessage(httpFlag_head);
					}else{
						handler.sendEmptyMessage(httpFlag_headF);
					}
				} catch (Exception e) { // 不是JSON，或请求失败没有内容
					e.printStackTrace();
					handler.sendEmptyMessage(httpFlag_headF);
				}
			break;
		}
	}

	private void log(String string){
		PrintTool.Log_i("MenuFragment", string);
	}

	private void toast(String text){
		PrintTool.Toast(AlterUseData.this, text, Toast.LENGTH_SHORT);
	}


}
