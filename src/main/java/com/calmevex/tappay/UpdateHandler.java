/*
 * Compares a remote manifest of file names and MD5 hashes with the local game files, downloads the
 * files that differ, and then starts the game. init must run first: it binds the views and creates
 * the cached thread pool that every later step runs on. startUpdate or bUpdate fetch the manifest
 * into newVer. checkUpdate hashes each listed file to build loadList. updateNext then downloads
 * one entry at a time; each download's finally block calls updateNext again, so the chain ends
 * only when the list is empty and enterGame runs on the UI thread. All progress and tip-text
 * changes are posted through runOnUiThread.
 */
package com.calmevex.tappay;

import android.content.res.AssetManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHandler {
    public MainActivity mainAct;
    public String spid = "tapPayThird";
    public String version = "4";
    public String php_cdnUrl = "https://game.example/game-tools/api/server-service/get-server-game?group=quickFormal";
    public String php_severUrl = "http://game.example/game-tools/api/server-service/get-server?group=quickFormal";
    public String sourceUrl = "http://cdn.game.example/clientQuick/";
    public String gameUrl = "http://localhost/game/index.html";
    public String preloadPath = "/sdcard/xhsHykbfqzb/";
    public String pack = "Mini";
    public String verFile = "packageMini.json";
    public String logUrl = "http://203.0.113.25:9000/client-log-service/record";

    public static boolean bLoadPack;
    /**
     * Value "0" makes bUpdate skip updating; any other value runs the manifest check when write
     * permission is granted.
     */
    public String upDate = "0";
    private JSONObject curVer;
    private JSONObject newVer;
    /**
     * Keys still to download. checkUpdate rebuilds it and updateNext takes entries from the front;
     * loadFinish and loadTotal count against it for the progress bar.
     */
    private ArrayList<String> loadList;
    private int loadFinish;
    private int loadTotal;
    private ExecutorService cachedThreadPool;
    private ProgressBar progressBar;
    public TextView loadTips;

    /**
     * The pool is created before sendResideCode because that call submits its work to the pool.
     */
    public void init(MainActivity mainAct) {
        this.mainAct = mainAct;
        this.loadTips = mainAct.findViewById(R.id.loadTips);
        this.progressBar = mainAct.findViewById(R.id.barprogress);
        cachedThreadPool = Executors.newCachedThreadPool();
        sendResideCode();
    }

    /**
     * Unlike bUpdate, this ignores upDate and the permission flag. It touches a view directly, so
     * it must be called on the UI thread.
     */
    public void startUpdate() {
        loadTips.setText("正在检查更新...");
        loadVersion();
    }


    // 上报设备号
    private void sendResideCode() {
        // Reads ANDROID_ID and sends it as the userNe query parameter of a body-less POST. Only a
        // 200 status is logged, and any IOException is printed and dropped.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceId = Settings.System.getString(mainAct.getContentResolver(),
                            Settings.System.ANDROID_ID);
                    String urlStr = String.format(logUrl + "?" +
                            "ver=10086&userNe=%s&linenumber=1&columnNumber=1&roleId=10086&errormessage=registerInfo", deviceId);
                    URL url = new URL(urlStr);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        System.out.println("记录设备号成功：" + deviceId);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        cachedThreadPool.execute(runnable);
    }

    /**
     * Returns true only when the path names an existing regular file that was then deleted;
     * directories and missing paths give false.
     */
    public boolean deleteFile(String filePath) {
        boolean flag = false;
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;

    }


    /**
     * Runs on the UI thread, so enterGame can be called directly here.
     */
    public void bUpdate() {
        mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (upDate.equals("0") || !mainAct.bGetWritePermission) {
                    enterGame();
                    System.out.println("热更: close");
                } else {
                    loadVersion();
                    System.out.println("热更: open");
                }
            }
        });
    }

    /**
     * If the response is not 200 or an IOException occurs, newVer keeps its earlier value (null on
     * the first run). checkUpdate still runs, so the game opens without updating.
     */
    private void loadVersion() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The random query value makes each request URL different, so caches cannot
                    // serve an old manifest.
                    HttpURLConnection connection = (HttpURLConnection) new URL(sourceUrl + verFile + "?v=" + Math.random()).openConnection();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        newVer = parseJson(reader);
                        inputStream.close();
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                checkUpdate();
            }
        };
        cachedThreadPool.execute(runnable);

    }

    /**
     * Runs on a pool thread. The bar updates once every 100 keys: countNum drops from 100 and
     * resets. With 250 keys, the 100th key shows 100*100/250 = 40 and the 200th shows 80.
     */
    private void checkUpdate() {
        try {
            loadList = new ArrayList<>();
            if (newVer != null) {
                Iterator<String> it = newVer.keys();
                loadTotal = 0;
                loadFinish = 0;
                int countNum = 100;
                int preNum = 0;
                int totalNum = newVer.length(); //总数
                while (it.hasNext()) {
                    String key = it.next();
                    String newMd5 = newVer.getString(key);
                    String curMd5 = getFileMD5(key);
                    countNum--;
                    preNum++;
                    if (countNum <= 0) {
                        showSingleProgress(preNum * 100 / totalNum);
                        countNum = 100;
                    }

                    // A file found neither locally nor in the assets hashes to "", so it never
                    // matches and is always queued.
                    if (!newMd5.equals(curMd5)) {
                        loadList.add(key);
                        loadTotal++;
                    }

                }
            }

            System.out.println( "需要更新的文件个数: " + loadTotal);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Resets the bar to 0 and shows 0 of loadTotal before the first download starts.
        if (loadList != null && !loadList.isEmpty()) {
            showProgress(0, 1);
        }

        // Called even when newVer is null or empty; loadList is then empty and this goes straight
        // to enterGame.
        updateNext();
    }


    private void showSingleProgress(int cur) {
        mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(cur);
            }
        });
    }

    /**
     * Reads the file under preloadPath plus the directory derived from gameUrl, or the bundled
     * asset under game/ if no local copy exists. Returns 32 lowercase hex digits, or "" on any
     * error, including a name that resolves outside the base directory.
     */
    public String getFileMD5(String fileName) {
        try {
            byte[] buf = new byte[1024 * 8];
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            File file = new File(preloadPath + getFileDirByUrl(gameUrl) + fileName);
            if (!isInsideDir(new File(preloadPath + getFileDirByUrl(gameUrl)), file)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            InputStream is;
            if (!file.exists()) {
                AssetManager assetManager = mainAct.getResources().getAssets();
                is = assetManager.open("game/" + fileName);
            } else {
                is = new FileInputStream(file);
            }

            int len;
            while ((len = is.read(buf)) != -1) {
                messageDigest.update(buf, 0, len);
            }
            is.close();
            byte[] bytes = messageDigest.digest();

            // Each byte becomes two hex digits; for example 0x0A gives "a", which is padded to
            // "0a".
            String ret = "";
            for (byte b : bytes) {
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                ret += hex;
            }
            return ret;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private void saveVer() {
        loadFile(verFile, false);
    }

    /**
     * Starts one download per call. The next call comes from loadFile's finally block, so
     * downloads run one after another rather than in parallel.
     */
    private void updateNext() {
        if (loadList.isEmpty()) {
            System.out.println(">>>>>>>>> 更新完毕");
            mainAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enterGame();
                }
            });

        } else {
            loadFile(loadList.remove(0), true);
        }
    }

    private void initProgress() {
        mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadTips.setText("正在加载中");
            }
        });
    }

    /**
     * Percent = the share of finished files plus the current file's fraction of one share.
     * Example: loadTotal 4, loadFinish 1, cur 500 of total 1000 gives 100*1/4 = 25, plus 100/4 =
     * 25 times 500/1000 = 12, so 37. 100L/loadTotal is truncated before it is multiplied.
     */
    private void showProgress(int cur, int total) {
        mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadTotal == 0) return;
                if (total == 0) return;
                int curNum = 100 * loadFinish / loadTotal;
                curNum = curNum + (int) (100L / loadTotal * cur / total);
                progressBar.setProgress(curNum);
                loadTips.setText("正在更新资源...(" + loadFinish + "/" + loadTotal + ")");
            }
        });
    }

    /**
     * Downloads sourceUrl+src into a .tmp file next to the target and renames it only after the
     * checks pass, so a partial download never replaces the existing file.
     */
    private void loadFile(final String src, final boolean bUpdate) {

        Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                InputStream is = null;
                FileOutputStream os = null;
                try {
                    File file = new File(preloadPath + getFileDirByUrl(gameUrl) + src);
                    if (!isInsideDir(new File(preloadPath + getFileDirByUrl(gameUrl)), file)) {
                        throw new IOException("Invalid file name: " + src);
                    }
                    File tmp = new File(file.getPath() + ".tmp");

                    // Nested manifest paths need their directories to exist before the .tmp file
                    // can be opened.
                    if (!file.getParentFile().exists())  //获取上一级目录,判断文件夹是否存在
                    {
                        file.getParentFile().mkdirs();
                    }

                    connection = (HttpURLConnection) new URL(sourceUrl + src).openConnection();
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        is = connection.getInputStream();
                        os = new FileOutputStream(tmp);
                        byte[] buf = new byte[1024 * 4];
                        int len;
                        int total = connection.getContentLength();
                        int cur = 0;
                        while ((len = is.read(buf)) != -1) {
                            os.write(buf, 0, len);
                            cur += len;
                            showProgress(cur, total);
                        }
                        os.close();
                        // Java binds && before ||: with bUpdate set, a hash mismatch with the
                        // manifest deletes the tmp file before any rename is tried. Otherwise the
                        // result depends on the rename alone. getFileMD5 reads the .tmp file
                        // because it now exists locally.
                        if (bUpdate && !getFileMD5(src + ".tmp").equals(newVer.optString(src)) || !tmp.renameTo(file)) {
                            tmp.delete();
                            throw new IOException("Download failed its check: " + src);
                        }
                        // Counts only files that passed the check. A failed file has already been
                        // removed from loadList, so it is not tried again in this run.
                        loadFinish++;

                    } else {
                        Log.d("Net Error ", "run: code" + responseCode);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Placed in finally so the chain moves on after a failure or an error status;
                    // otherwise one bad file would stop the update before the game opens.
                    if (bUpdate) {
                        updateNext();
                    }
                }
            }
        };
        cachedThreadPool.execute(loadRunnable);
    }

    /**
     * Joins the lines without newlines, which does not change JSON meaning. Returns null on
     * malformed text; a read error keeps whatever was read before it.
     */
    private JSONObject parseJson(BufferedReader reader) {
        StringBuilder sb = new StringBuilder();
        String aux;
        try {
            while ((aux = reader.readLine()) != null) {
                sb.append(aux);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            return new JSONObject(sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Canonical paths resolve ".." and symlinks. Appending the separator stops base "/a/b" from
     * accepting "/a/bc/x".
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    private static String getFileDirByUrl(String url) {
        String dir = url.substring(0, url.lastIndexOf('/') + 1);
        dir = dir.replaceFirst("://", "/");
        dir = dir.replace(":", "#0A");
        return dir;
    }

    /**
     * Every caller in this class reaches this on the UI thread.
     */
    public void enterGame() {
        mainAct.showGame();
    }
}
