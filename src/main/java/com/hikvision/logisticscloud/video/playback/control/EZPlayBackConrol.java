/*
 * Plays recorded video through an EZOpenSDK player. startPlay creates the player for the camera's
 * device serial and channel, binds it to the surface and handler, and starts either a cloud record
 * file or a start-to-end time range taken from the timeline slice. The player, mPlaybackState and
 * play_rate are shared state that the other methods read or change, so startPlay has to succeed
 * before they do anything useful. Most of those methods check for a player and do nothing or
 * return false after stopPlayBack has released it. Speed steps, sound, local recording, capture
 * and surface swaps all act on that one player. Capture failures are reported as numeric codes
 * through the optional PlayBackCallBack.
 */
package com.hikvision.logisticscloud.video.playback.control;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.http.bean.Camera;
import com.hikvision.logisticscloud.http.bean.Ezviz;
import com.hikvision.logisticscloud.http.bean.VideoInfo;
import com.hikvision.logisticscloud.util.ToastUtil;
import com.hikvision.logisticscloud.util.UtilSDCard;
import com.hikvision.logisticscloud.widgets.TimeLineView;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCloudRecordFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/* 萤石回放具体播放控制  */
public class EZPlayBackConrol extends BaseBackPlayControl {

    private static final String TAG = "EZPlayBackConrol";
    /**
     * Set by startPlay and cleared by stopPlayBack.
     */
    EZPlayer ezPlayer ;
    PlayBackCallBack playBackCallBack;
    /**
     * Current speed factor, where 1 is normal speed. fast and slow move it by powers of two
     * between 1/16 and 16, so the float equality tests on it stay exact.
     */
    private float play_rate;
    private File mPictureFile = null;
    /**
     * Free-space threshold for capture, 256 * 1024 * 1024 = 268,435,456 bytes. At or below this
     * value, capture fails with code 10009.
     */
    protected int mSDCardSize = 256 * 1024 * 1024;
    private final float MAX_PLAY_RATIO = 16f;
    private final float MIN_PLAY_RATIO = 1/16f;

    public float getPlay_rate() {
        return play_rate;
    }

    /**
     * The callback is optional, and capture checks it for null before each report.
     */
    public void setPlayBackCallBack(PlayBackCallBack playBackCallBack) {
        this.playBackCallBack = playBackCallBack;
    }

    /**
     * Returns true only when playback actually starts. A null timeSlice returns false, but the
     * player has already been created and bound to the surface by then.
     */
    public  boolean startPlay(VideoInfo videoInfo, SurfaceView surfaceView, TimeLineView.TimeSlice timeSlice, Calendar startTime, Calendar endTime, Handler mHandler){

        isSoundOpen = false;

        final Camera camera = videoInfo.getCamera();
        final   Ezviz ezviz = videoInfo.getEzviz();
        //设置视频质量
        new Thread(() -> {
            try {
                // Stream type 0 maps to level 1 and any other type to level 2. The call runs on
                // its own thread and is not awaited, so it may finish before or after playback
                // below starts.
                int level = ( mStreamType == 0 ? 1 : 2);
                EZOpenSDK.getInstance().setVideoLevel(ezviz.getDeviceserialnum(),Integer.parseInt(camera.getChannel()), level);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();


        // A channel that is not a number makes parseInt throw; the exception is only printed.
        try {
            ezPlayer = EZOpenSDK.getInstance().createPlayer(ezviz.getDeviceserialnum(),Integer.parseInt(camera.getChannel() ));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(ezPlayer == null ){
            ToastUtil.show( GlobalApplication.getInstance(),"创建播放器失败");
            return false;
        }
        ezPlayer.setHandler(mHandler);
        ezPlayer.setSurfaceHold(surfaceView.getHolder());
        ezPlayer.setPlayVerifyCode(ezviz.getVenificationcode());
        if(timeSlice != null ){
            // Each new start resets speed to normal, so fast and slow step from 1.
            play_rate = 1.0f ;

            if(timeSlice.getCloudRecordFile() != null  ){
                EZCloudRecordFile ezCloudRecordFile = timeSlice.getCloudRecordFile();
                // The cloud file is copied with its start replaced by startTime, so playback
                // begins at the chosen point while the slice's own file object is left unchanged.
                boolean b =   ezPlayer.startPlayback(createEZCloudRecordFile(ezCloudRecordFile,startTime));
                if(b){
                  // PLAYING marks active playback. capture() refuses to run in any other state.
                  mPlaybackState = PLAYING ;
                }
                return b;
            }else{
                // The caller's endTime is overwritten with the slice end, so the requested range
                // runs from startTime to the end of this slice.
                endTime.setTime(timeSlice.getEndTime().getTime());
                boolean b = ezPlayer.startPlayback(startTime, endTime);
                if(b){
                    mPlaybackState = PLAYING ;
                }
                return b;
            }

        }
        return false;
    }

    public void stopPlayBack(){
        if(ezPlayer != null){
            // Playback is stopped before the player is released. The state is reset to PLAY_INIT
            // even when there is no player. The flow is kept for getmStreamRate, which the view reads after
            // the stop, and the released player is dropped so no control calls it any more.
            ezPlayer.stopPlayback();
            mStreamRate = ezPlayer.getStreamFlow();
            ezPlayer.release();
            ezPlayer = null;
        }
        mPlaybackState = PLAY_INIT ;
    }



    @Override
    public long getmStreamRate() {

        if(ezPlayer != null ){
            return  ezPlayer.getStreamFlow() ;
        }
        // After a stop, reports the flow the released player had.
        return mStreamRate;
    }

    public boolean startRecord(String fileName){
        if(ezPlayer != null ){
            // isRecord follows the result, so a failed start leaves it false.
            isRecord = ezPlayer.startLocalRecordWithFile(fileName);
            return isRecord;
        }
        return false;
    }
    public boolean stopRecord(){
        if(ezPlayer != null ){
            // isRecord is cleared even when the SDK reports that the stop failed.
            isRecord = false;
            return   ezPlayer.stopLocalRecord();
        }
        return false;
    }

    /**
     * The checks run in order and only the first failure is reported: 10008 when the SD card is
     * unusable, 10009 when free space is at or below mSDCardSize, and 10010 when not playing. The
     * picture goes to path + "/" + pictureName, and any result other than -1 counts as success.
     */
    public boolean capture(String path ,String pictureName  ) {
        if(!UtilSDCard.isSDCardUsable()){
            if(playBackCallBack != null ){
                playBackCallBack.onMessageCallback(10008);
            }
            return false;
        }

        if(UtilSDCard.getSDCardRemainSize() <= mSDCardSize){
            if(playBackCallBack != null ){
                playBackCallBack.onMessageCallback(10009);
            }
            return false;
        }

        if(PLAYING  != mPlaybackState ){
            if(playBackCallBack != null ){
                playBackCallBack.onMessageCallback(10010);
            }
            return false;
        }

        int result = ezPlayer.capturePicture( path + "/" + pictureName ) ;
            if(  result != -1 ){
                return true ;
            }
        return false;
    }
    public void resumePlayback(){
        if(ezPlayer != null ){
            ezPlayer.resumePlayback();
        }
    }

    /**
     * Returns the time shown in the video's on-screen display, or null when there is no player.
     */
    public Calendar getCurrentPlayBackTime(){
        if(ezPlayer != null ){
            return ezPlayer.getOSDTime();
        }
        return null;
    }

    /**
     * Builds a new file object instead of changing the slice's, copying every field except the
     * start time. Example: a file spanning 10:00 to 10:30 with newTime 10:12 yields a copy
     * spanning 10:12 to 10:30.
     */
    private EZCloudRecordFile createEZCloudRecordFile(EZCloudRecordFile ezCloudRecordFile, Calendar newTime){
        EZCloudRecordFile ezCloudRecordFile2 = new EZCloudRecordFile();
        ezCloudRecordFile2.setCoverPic(ezCloudRecordFile.getCoverPic());
        ezCloudRecordFile2.setDownloadPath(ezCloudRecordFile.getDownloadPath());
        ezCloudRecordFile2.setFileId(ezCloudRecordFile.getFileId());
        ezCloudRecordFile2.setEncryption(ezCloudRecordFile.getEncryption());
        ezCloudRecordFile2.setiStorageVersion(ezCloudRecordFile.getiStorageVersion());
        ezCloudRecordFile2.setVideoType(ezCloudRecordFile.getVideoType());
        ezCloudRecordFile2.setStartTime(newTime);
        ezCloudRecordFile2.setStopTime(ezCloudRecordFile.getStopTime());

        return ezCloudRecordFile2;
    }


    /**
     * Returns false for a null or empty path or name, or when the directory cannot be made. On
     * success, mPictureFile points at the file, created if it was absent; an existing file is kept
     * as is.
     */
    private boolean createPictureFile(String path ,String pictureName){
        if (path == null || pictureName == null || path.equals("") || pictureName.equals("")) {
            return false;
        }
        String pictureDir = createFileDir(path);

        if (pictureDir == null || pictureDir.equals("")) {
            return false;
        }

        try {
            mPictureFile = new File(pictureDir + File.separator + pictureName);
            if (mPictureFile != null && !mPictureFile.exists()) {
                mPictureFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mPictureFile = null;
            return false;
        }

        return true;
    }

    /**
     * Returns the absolute path of the directory, creating it and its parents if needed. Returns
     * an empty string for empty input or when an exception occurs.
     */
    private String createFileDir(String path) {
        String dir = "";

        if (path == null || path.equals("")) {
            return dir;
        }

        try {
            File videoFileDir = new File(path);
            if (!videoFileDir.exists()) {
                videoFileDir.mkdirs();
            }
            dir = videoFileDir.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return dir;
    }

    /**
     * Needs createPictureFile to have set mPictureFile first. Writes the bitmap as JPEG at quality
     * 100. On any exception the stream is closed, the partial file is deleted and mPictureFile is
     * cleared, so a later write needs a new file.
     */
    private boolean writePictureToFile(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        if (mPictureFile == null) {
            return false;
        }
        FileOutputStream fileOutputStream 			= null;
        try {
            if (!mPictureFile.exists()) {
                mPictureFile.createNewFile();
            }
            fileOutputStream = new FileOutputStream(mPictureFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            mPictureFile.delete();
            mPictureFile = null;
            return false;
        }
    }

    /**
     * mPictureFile is cleared in finally, so even a failed delete leaves no file attached.
     */
    private void removePictureFile() {
        try {
            if (mPictureFile != null) {
                mPictureFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mPictureFile = null;
        }
    }

    /**
     * Doubles play_rate and sets the SDK rate paired with the new value. At 16 or more it returns
     * true without changing anything. Example: from 1 the rate becomes 2, which equals
     * MIN_PLAY_RATIO * 32, so RATE_2 is set. play_rate is doubled even if the SDK call then fails,
     * and the SDK's result is returned.
     */
    public  boolean fast() {
        boolean b = false;
        if(ezPlayer != null){
            if (play_rate >= MAX_PLAY_RATIO) {
                return true;
            }
            play_rate = play_rate * 2;

            if(play_rate == MIN_PLAY_RATIO){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_16_1 ) ;
            }else  if(play_rate == (MIN_PLAY_RATIO * 2 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8_1 ) ;
            }else if(play_rate == (MIN_PLAY_RATIO * 4 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4_1 ) ;
            }else if(play_rate == (MIN_PLAY_RATIO * 8 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2_1 ) ;
            }else if(play_rate == (MIN_PLAY_RATIO * 16 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_1 ) ;
            } else  if(play_rate == (MIN_PLAY_RATIO * 32 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2 ) ;
            }else  if(play_rate == (MIN_PLAY_RATIO * 64 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4 ) ;
            }else  if(play_rate == (MIN_PLAY_RATIO * 128 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8 ) ;
            }else  if(play_rate == (MIN_PLAY_RATIO * 256 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_16 ) ;
            }
            return b ;
        }
        return b ;
    }

    /**
     * Halves play_rate and sets the paired SDK rate. At 1/16 or below it returns true without a
     * change. Example: from 1 the rate becomes 0.5, which equals MIN_PLAY_RATIO * 8, so RATE_2_1
     * is set. play_rate is halved even if the SDK call fails.
     */
    public   boolean slow() {
        boolean b  = false;
        if(ezPlayer != null ){
            if (play_rate <= MIN_PLAY_RATIO) {
                return true;
            }

            play_rate = play_rate / 2;
            if(play_rate == MIN_PLAY_RATIO  ){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_16_1 ) ;
            }else  if(play_rate == (MIN_PLAY_RATIO * 2 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8_1 ) ;
            }else if(play_rate == (MIN_PLAY_RATIO * 4 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4_1 ) ;
            }else if(play_rate == (MIN_PLAY_RATIO * 8 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2_1 ) ;
            }else if(play_rate == (MIN_PLAY_RATIO * 16 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_1 ) ;
            } else  if(play_rate == (MIN_PLAY_RATIO * 32 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2 ) ;
            }else  if(play_rate == (MIN_PLAY_RATIO * 64 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4 ) ;
            }else  if(play_rate == (MIN_PLAY_RATIO * 128 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8 ) ;
            }else  if(play_rate == (MIN_PLAY_RATIO * 256 )){
                b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_16 ) ;
            }
            return b ;
        }
        return b ;
    }

    /**
     * Maps speed indexes 0 to 5 onto 1/8, 1/4, 1/2, 1, 2 and 4; any other value, negatives
     * included, selects 8. play_rate is updated before the SDK call, so fast and slow continue
     * from the new value even if that call fails. Returns false when there is no player.
     */
    public boolean  setSpeed(int speed ){
        if(ezPlayer != null ){
            boolean  b  = false;
            switch (speed){
                case 0:
                    play_rate = 1/8f;
                    b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8_1 ) ;
                    break;
                case 1:
                    play_rate = 1/4f;
                    b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4_1 ) ;
                   break;
                case 2:
                    play_rate = 1/2f;
                    b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2_1 ) ;
                    break;
                case 3:
                    play_rate =1f;
                    b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_1 ) ;
                    break;
                case 4:
                    play_rate =2f;
                    b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2 ) ;
                    break;
                case 5:
                    play_rate =4f;
                    b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4 ) ;
                    break;
                default:
                    play_rate =8f;
                    b  = ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8 ) ;
            }
            return b ;
        }
        return false ;
    }

    @Override
    public void openSound() {
        // isSoundOpen changes only when the SDK call succeeds. A failure shows a toast and leaves
        // the flag as it was.
        if(ezPlayer != null ){
            if(ezPlayer.openSound() ){
                isSoundOpen=true;
            }else{
                ToastUtil.show(GlobalApplication.getInstance(),"开启声音失败");
            }
        }
    }

    @Override
    public void closeSound() {
        if(ezPlayer != null ){
            if(ezPlayer.closeSound() ){
               isSoundOpen=false;
            }else{
                ToastUtil.show(GlobalApplication.getInstance(),"关闭声音失败");
            }
        }
    }

    @Override
    public void resetSurface(SurfaceHolder holder) {
        if(ezPlayer != null ){
            // The old surface is detached before the new holder is attached. Only the second
            // call's result decides whether the failure toast is shown.
            ezPlayer.setSurfaceHold(null);
           if(!ezPlayer.setSurfaceHold(holder)){
               ToastUtil.show(GlobalApplication.getInstance(),"切换播放失败");

           }
        }
    }
}
