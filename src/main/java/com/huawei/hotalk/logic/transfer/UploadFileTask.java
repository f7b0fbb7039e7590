/*
 * Runs one upload job as a Task: it gets credentials, then either signs and posts the whole file
 * in one multipart request or opens a block session and answers the server's commands. execute
 * either reuses credentials cached in GlobalState, feeding them straight to handleAuthResponse, or
 * sends an auth request with this task's callback as listener. handleAuthResponse fills secret,
 * token and baseUrl, which every later request is built from, so it must run before any upload
 * method. handleUploadInitResponse acts on a reply's REQTBLK, REQTCON or UPSTAT command by sending
 * a block, sending content as a form field, or passing the reply to handleUploadResponse, which
 * posts the final path to the callback.
 */
package com.huawei.hotalk.logic.transfer;

import android.os.Handler;
import android.text.format.DateFormat;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.service.file.FileChunks;
import com.lorvitro.android.service.executor.Task;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.request.IgnoreResultRequest;
import com.huawei.hotalk.logic.request.RawDataRequest;
import com.huawei.hotalk.logic.request.UploadAuthRequest;
import com.huawei.hotalk.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("rawtypes")
public final class UploadFileTask
  implements Task
{
  /**
   * Set through setCallback before the task is submitted; it becomes the listener of every request
   * this task sends and receives the final path message.
   */
  private TransferProgressHandler callback = null;
  private String encodedName;
  /**
   * Rebuilt for each request with the full local path as key; buildMultipartBody sends that key as
   * the part's filename.
   */
  private Map filesToUpload;
  /**
   * Length read at construction and used only for the progress messages in the REQTCON branch.
   */
  private long fileSize = 0L;
  private Handler handler = null;
  /**
   * True only for the one-argument constructor; it makes execute always take the network auth
   * branch and makes handleAuthResponse store credentials and stop there.
   */
  private boolean isOnlyAuthTask = false;
  public ExtraJson response;
  private final String tag = "UploadFileTask";
  private String uploadDir;
  private String remotePath;
  private int taskType;
  /**
   * 0 selects the single-request path in handleAuthResponse; only the three-argument constructor
   * sets 0, and the other constructors leave 1, which leads to the init flow.
   */
  private int uploadMode;
  private String filePath;
  private String uploadFileName;

  /**
   * Builds an auth-only task; its default file path is not uploaded, because handleAuthResponse
   * stops after storing credentials for such a task.
   */
  public UploadFileTask(Handler handler)
  {
    this.uploadMode = 1;
    this.filePath = "/sdcard/dsm/fun.png";
    this.uploadFileName = "";
    this.encodedName = "";
    this.uploadDir = "/";
    this.remotePath = "/";
    this.taskType = 1;
    this.modeInit = 2;
    this.modeBlock = 3;
    this.modeStat = 4;
    this.modeAuth = 5;
    this.modeOther = 6;
    this.uploadFileUrlCode = 7;

    this.secret = null;
    this.token = null;
    this.baseUrl = null;

    this.handler = handler;
    this.isOnlyAuthTask = true;
  }

  /**
   * Single-request variant used for small files; besides the shared name and size setup, it
   * records uploadMode 0.
   */
  public UploadFileTask(String filePath, Handler handler, String remotePath)
  {
    this.uploadMode = 1;
    this.filePath = "/sdcard/dsm/fun.png";
    this.uploadFileName = "";
    this.encodedName = "";
    this.uploadDir = "/";
    this.remotePath = "/";
    this.taskType = 1;
    this.modeInit = 2;
    this.modeBlock = 3;
    this.modeStat = 4;
    this.modeAuth = 5;
    this.modeOther = 6;
    this.uploadFileUrlCode = 7;

    this.secret = null;
    this.token = null;
    this.baseUrl = null;

    this.filePath = filePath;
    // Keeps the text after the last slash, so "/sdcard/x/pic.tar.gz" becomes "pic.tar.gz"; a path
    // with no slash stays whole, since lastIndexOf gives -1 and substring starts at 0.
    this.encodedName = this.filePath.substring(1 + this.filePath.lastIndexOf("/"));
    // The first dot splits base from extension, so "pic.tar.gz" gives base "pic" and extension
    // ".tar.gz"; with no dot, dot becomes the length and the extension is empty.
    int dot = this.encodedName.indexOf(".");
    if (dot < 0)
      dot = this.encodedName.length();
    String extension = this.encodedName.substring(dot);
    String baseName = this.encodedName.substring(0, dot);
    try
    {
      // The base name is turned into its UTF-8 bytes and back into a String with the platform
      // charset, then the extension is appended again; if the exception is thrown, the plain name
      // from the slash split is kept.
      this.encodedName = (new String(baseName.getBytes("utf-8")) + extension);
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    this.uploadFileName = this.encodedName;
    // File.length() returns 0 for a path that does not exist, so fileSize is 0 then.
    this.fileSize = new File(this.filePath).length();
    this.handler = handler;
    this.remotePath = remotePath;
    this.uploadMode = 0;
  }

  /**
   * Block-mode variant: it has the same name and size setup as the three-argument constructor; the
   * byte argument only selects this overload, and uploadMode stays 1.
   */
  public UploadFileTask(String filePath, Handler handler, String remotePath, byte blockMode)
  {
    this.uploadMode = 1;
    this.filePath = "/sdcard/dsm/fun.png";
    this.uploadFileName = "";
    this.encodedName = "";
    this.uploadDir = "/";
    this.remotePath = "/";
    this.taskType = 1;
    this.modeInit = 2;
    this.modeBlock = 3;
    this.modeStat = 4;
    this.modeAuth = 5;
    this.modeOther = 6;
    this.uploadFileUrlCode = 7;
    this.secret = null;
    this.token = null;
    this.baseUrl = null;
    this.filePath = filePath;
    this.encodedName = this.filePath.substring(1 + this.filePath.lastIndexOf("/"));
    int dot = this.encodedName.indexOf(".");
    if (dot < 0)
      dot = this.encodedName.length();
    String extension = this.encodedName.substring(dot);
    String baseName = this.encodedName.substring(0, dot);
    try
    {
      this.encodedName = (new String(baseName.getBytes("utf-8")) + extension);
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    this.uploadFileName = this.encodedName;
    this.fileSize = new File(this.filePath).length();
    this.handler = handler;
    this.remotePath = remotePath;
  }

  // Builds a multipart/form-data body from the form fields and the byte range [rangeStart, rangeEnd] of each file.
  private static ByteArrayOutputStream buildMultipartBody(List params, Map files, String boundary, long rangeStart, long rangeEnd)
    throws IOException
  {
    // Each form field becomes a part opened by twelve dashes plus the boundary; all field text is
    // collected in builder and written in one go once the iterator runs out.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    StringBuilder builder = new StringBuilder();
    Iterator paramIterator = params.iterator();
    while (true)
    {
      if (!paramIterator.hasNext())
      {
        bos.write(builder.toString().getBytes());
        // With a null map the body ends after the fields and has no closing delimiter; otherwise
        // the loop is left so the file parts can be appended.
        if (files != null)
          break;
        return bos;
      }
      NameValuePair pair = (NameValuePair)paramIterator.next();
      builder.append("------------" + boundary);
      builder.append("\r\n");
      builder.append("Content-Disposition: form-data; name=\"" + pair.getName() + "\"\r\n");
      builder.append("\r\n");
      builder.append(pair.getValue());
      builder.append("\r\n");
    }
    Iterator fileIterator = files.entrySet().iterator();
    while (true)
    {
      if (!fileIterator.hasNext())
      {
        bos.write(("------------" + boundary + "--" + "\r\n").getBytes());
        return bos;
      }
      Map.Entry entry = (Map.Entry)fileIterator.next();
      // The map key, here the full local path, is sent as the filename, and every file part uses
      // the field name "file".
      String disposition = "Content-Disposition: form-data; name=\"file\"; filename=\"" + (String)entry.getKey() + "\"\r\n";
      String header = "------------" + boundary + "\r\n" + disposition + "Content-Type: application/octet-stream\r\n\r\n";
      bos.write(header.getBytes());
      RandomAccessFile file = new RandomAccessFile((File)entry.getValue(), "r");
      try
      {
        // seek starts the copy at rangeStart; the range is inclusive at both ends, so "0-99" gives
        // a length of 100.
        file.seek(rangeStart);
        byte[] buffer = new byte[1024];
        long length = rangeEnd - rangeStart + 1L;
        int total = 0;
        while (true)
        {
          int read = file.read(buffer);
          // Copying stops at end of file, or once total has reached length, which is checked after
          // each read and before that read is written.
          if ((read == -1) || (total >= length))
            break;
          bos.write(buffer, 0, read);
          total += read;
          if ((rangeStart != 0L) && (total == length - 1025L))
            buffer = new byte[1025];
        }
      }
      finally
      {
        // Closing in finally releases the file even when a read throws.
        file.close();
      }
      // CRLF ends each file part; the closing delimiter with its trailing "--" is written once the
      // last file is done.
      bos.write("\r\n".getBytes());
    }
  }

  /**
   * Uploads the block named in the reply's nsp_range, given as "start-end"; for example "0-65535"
   * gives start 0 and end 65535, both parsed as int.
   */
  private synchronized void uploadFileContent(ExtraJson json)
    throws NetException, IOException
  {
    Logger.debug("upFile", "~~sendFileContent");
    File file = new File(this.filePath);
    // Timestamp in whole seconds, so 1234567 ms gives "1234"; the same string goes into the
    // signature and into the nsp_ts field.
    String tms = new StringBuilder(String.valueOf(System.currentTimeMillis() / 1000L)).toString();
    String fileId = FileChunks.fileId(file);
    String range = json.getString("nsp_range");
    String[] rangeParts = range.split("-");
    // signature source: the secret followed by the parameters in name order
    String signSource = this.secret + "nsp_app" + "1" + "nsp_fid" + fileId + "nsp_filename" + this.encodedName + "nsp_fmt" + "JSON" + "nsp_fsize" + file.length() + "nsp_range" + json.getString("nsp_range") + "nsp_tcon" + "nsp_ts" + tms + "nsp_tstr" + this.token + "nsp_ver" + "1.0";
    // Any field that is added to params and must be signed also has to be added to signSource, in
    // name order.
    String nsp_key = StringUtil.digest(signSource);
    ArrayList params = new ArrayList();
    params.add(new BasicNameValuePair("nsp_app", "1"));
    params.add(new BasicNameValuePair("nsp_ts", tms));
    params.add(new BasicNameValuePair("nsp_fmt", "JSON"));
    params.add(new BasicNameValuePair("nsp_ver", "1.0"));
    // nsp_tcon is sent empty, so it enters the signature as its name alone.
    params.add(new BasicNameValuePair("nsp_tcon", ""));
    params.add(new BasicNameValuePair("nsp_tstr", this.token));
    params.add(new BasicNameValuePair("nsp_filename", this.uploadFileName));
    params.add(new BasicNameValuePair("nsp_range", range));
    params.add(new BasicNameValuePair("nsp_fid", json.getString("nsp_fid")));
    params.add(new BasicNameValuePair("nsp_fsize", Long.toString(file.length())));
    params.add(new BasicNameValuePair("nsp_key", nsp_key));
    this.filesToUpload = new HashMap();
    this.filesToUpload.put(this.filePath, file);
    String boundary = UUID.randomUUID().toString();
    // The boundary is "7b" plus the last 10 characters of a 36-character UUID string, 12
    // characters in all; the same value goes into the body and into setContent.
    boundary = "7b" + boundary.substring(-10 + boundary.length());
    ByteArrayOutputStream bos = buildMultipartBody(params, this.filesToUpload, boundary, Integer.parseInt(rangeParts[0]), Integer.parseInt(rangeParts[1]));
    // Progress is posted before sending: message 310 carries the block's start offset as arg1 and
    // the total file size as a String.
    this.handler.sendMessage(this.handler.obtainMessage(310, Integer.parseInt(rangeParts[0]), 0, String.valueOf(file.length())));
    // The timeout is one second per 5120 body bytes, with a floor of 30 s: 1,048,576 bytes give
    // 204000 ms, and any body under 153600 bytes gets 30000.
    int timeout = 1000 * (bos.size() / 5120);
    if (timeout < 30000)
      timeout = 30000;
    // Blocks go to up_blk under baseUrl with request code modeBlock.
    RawDataRequest nRquest = new RawDataRequest(this.baseUrl + "/up/up_blk");
    nRquest.setParams(params);
    nRquest.setData(bos.toByteArray());
    nRquest.setListener(this.callback);
    nRquest.setContent(boundary);
    nRquest.setRequestCode(this.modeBlock);
    nRquest.setTimeout(timeout);
    nRquest.send();
  }

  /**
   * Single-request upload used when uploadMode is 0: the signature covers only nsp_app, nsp_fmt,
   * nsp_ts and nsp_tstr, and the body carries the whole file.
   */
  private ExtraJson uploadFileDirect(ExtraJson json)
  {
    Logger.debug("upFile", "~~sendFileContent");
    try
    {
      File file = new File(this.filePath);
      String tms = new StringBuilder(String.valueOf(System.currentTimeMillis() / 1000L)).toString();
      String key = this.secret + "nsp_app" + "1" + "nsp_fmt" + "JSON" + "nsp_ts" + tms + "nsp_tstr" + this.token;
      key = StringUtil.digest(key);
      ArrayList params = new ArrayList();
      params.add(new BasicNameValuePair("nsp_app", "1"));
      params.add(new BasicNameValuePair("nsp_ts", tms));
      params.add(new BasicNameValuePair("nsp_fmt", "JSON"));
      params.add(new BasicNameValuePair("nsp_tstr", this.token));
      params.add(new BasicNameValuePair("nsp_key", key));
      this.filesToUpload = new HashMap();
      this.filesToUpload.put(this.filePath, file);
      String boundary = UUID.randomUUID().toString();
      boundary = "7b" + boundary.substring(-10 + boundary.length());
      // The range from 0 to length-1 covers the whole file; an empty file gives a length of 0, and
      // the first read returns -1, so no content bytes are written.
      ByteArrayOutputStream bos = buildMultipartBody(params, this.filesToUpload, boundary, 0L, file.length() - 1L);
      int timeout = 1000 * (bos.size() / 5120);
      if (timeout < 30000)
        timeout = 30000;
      RawDataRequest nRquest = new RawDataRequest(this.baseUrl + "/upload/up.php");
      nRquest.setParams(params);
      nRquest.setData(bos.toByteArray());
      nRquest.setListener(this.callback);
      nRquest.setContent(boundary);
      nRquest.setRequestCode(this.modeBlock);
      nRquest.setTimeout(timeout);
      nRquest.send();
      // After sending, the auth JSON gets the key, file id, size and name and is returned to
      // handleAuthResponse; a NetException or IOException is only printed, and json is still
      // returned.
      if (json != null)
      {
        String fileId = FileChunks.fileId(file);
        json.put("nsp_key", key);
        json.put("nsp_fid", fileId);
        json.put("nsp_fsize", Long.toString(file.length()));
        json.put("nsp_filename", this.uploadFileName);
        json.put("fid", fileId);
      }
    }
    catch (NetException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return json;
  }

  /**
   * Opens a block session at up_init with code modeInit and copies the key, file id, size and name
   * into json for the caller. Without a GlobalState.jid it sends nothing and returns null.
   */
  private ExtraJson sendUploadInitWithResult(ExtraJson json)
  {
    Logger.debug("upFile", "~~upload init");
    if (GlobalState.jid == null)
    {
      json = null;
    }
    else
    {
      File file = new File(this.filePath);
      String tms = new StringBuilder(String.valueOf(System.currentTimeMillis() / 1000L)).toString();
      String fileId = FileChunks.fileId(file);
      String signSource = this.secret + "nsp_app" + "1" + "nsp_fid" + fileId + "nsp_filename" + this.encodedName + "nsp_fmt" + "JSON" + "nsp_fsize" + file.length() + "nsp_tcon" + "nsp_ts" + tms + "nsp_tstr" + this.token + "nsp_ver" + "1.0";
      ArrayList params = new ArrayList();
      params.add(new BasicNameValuePair("nsp_app", "1"));
      params.add(new BasicNameValuePair("nsp_ts", tms));
      params.add(new BasicNameValuePair("nsp_fmt", "JSON"));
      params.add(new BasicNameValuePair("nsp_ver", "1.0"));
      params.add(new BasicNameValuePair("nsp_tcon", ""));
      params.add(new BasicNameValuePair("nsp_tstr", this.token));
      params.add(new BasicNameValuePair("nsp_filename", this.uploadFileName));
      params.add(new BasicNameValuePair("nsp_fid", fileId));
      params.add(new BasicNameValuePair("nsp_fsize", Long.toString(file.length())));
      params.add(new BasicNameValuePair("nsp_key", StringUtil.digest(signSource)));
      // These fields are written into json before the init request goes out.
      if (json != null)
      {
        try
        {
          json.put("nsp_key", StringUtil.digest(signSource));
          json.put("nsp_fid", fileId);
          json.put("nsp_fsize", Long.toString(file.length()));
          json.put("nsp_filename", this.uploadFileName);
          json.put("fid", fileId);
        }
        catch (NetException e)
        {
          e.printStackTrace();
        }
      }
      IgnoreResultRequest initRequest = new IgnoreResultRequest(this.baseUrl + "/up/up_init");
      initRequest.params = params;
      initRequest.setListener(this.callback);
      initRequest.setRequestCode(this.modeInit);
      initRequest.send();
    }
    return json;
  }

  /**
   * Sends the same init request as sendUploadInitWithResult, with no JSON to fill and nothing
   * returned; it also does nothing when GlobalState.jid is null.
   */
  final void requestUploadInit()
  {
    Logger.debug("upFile", "~~upload init");
    if (GlobalState.jid != null)
    {
      File file = new File(this.filePath);
      String tms = new StringBuilder(String.valueOf(System.currentTimeMillis() / 1000L)).toString();
      String fileId = FileChunks.fileId(file);
      String signSource = this.secret + "nsp_app" + "1" + "nsp_fid" + fileId + "nsp_filename" + this.encodedName + "nsp_fmt" + "JSON" + "nsp_fsize" + file.length() + "nsp_tcon" + "nsp_ts" + tms + "nsp_tstr" + this.token + "nsp_ver" + "1.0";
      ArrayList params = new ArrayList();
      params.add(new BasicNameValuePair("nsp_app", "1"));
      params.add(new BasicNameValuePair("nsp_ts", tms));
      params.add(new BasicNameValuePair("nsp_fmt", "JSON"));
      params.add(new BasicNameValuePair("nsp_ver", "1.0"));
      params.add(new BasicNameValuePair("nsp_tcon", ""));
      params.add(new BasicNameValuePair("nsp_tstr", this.token));
      params.add(new BasicNameValuePair("nsp_filename", this.uploadFileName));
      params.add(new BasicNameValuePair("nsp_fid", fileId));
      params.add(new BasicNameValuePair("nsp_fsize", Long.toString(file.length())));
      params.add(new BasicNameValuePair("nsp_key", StringUtil.digest(signSource)));
      IgnoreResultRequest initRequest = new IgnoreResultRequest(this.baseUrl + "/up/up_init");
      initRequest.params = params;
      initRequest.setListener(this.callback);
      initRequest.setRequestCode(this.modeInit);
      initRequest.send();
    }
  }

  /**
   * Request codes passed to setRequestCode: modeInit for up_init, modeBlock for block, content and
   * single-request uploads, and modeAuth for the auth call. The constructors assign the same
   * values again.
   */
  int modeInit = 2;
  int modeBlock = 3;
  int modeStat = 4;
  int modeAuth = 5;
  int modeOther = 6;
  private int uploadFileUrlCode = 7;
  /**
   * Filled by handleAuthResponse; every request method builds its URL or signature from these, so
   * they must be set before any upload starts.
   */
  private String secret = null;
  private String token = null;
  private String baseUrl = null;

  @Override
  public final void setState(int state)
  {
  }

  @Override
  public final void setTimerTask(TimerTask task)
  {
  }

  @Override
  public final void execute()
  {
    // 1 when no upload credentials are cached yet
    int isAuth = 0;
    // A host that is blank after trim, or a token or secret that is null or empty, counts as
    // missing.
    if ((GlobalState.uploadHost == null) || ("".equals(GlobalState.uploadHost.trim())) || (GlobalState.uploadToken == null) || ("".equals(GlobalState.uploadToken)) || (GlobalState.uploadSecret == null) || ("".equals(GlobalState.uploadSecret)))
      isAuth = 1;
    // With cached credentials, a file task skips the network auth and feeds them to
    // handleAuthResponse in the same JSON shape; the result goes to the Handler as message 10010.
    if ((!this.isOnlyAuthTask) && (isAuth == 0))
    {
      Logger.debug("upFile", "not need auth, call uploadAuthResphonse() directory!");
      ExtraJson secretObject = new ExtraJson();
      try
      {
        secretObject.put("secret", GlobalState.uploadSecret);
        secretObject.put("nsp_tstr", GlobalState.uploadToken);
        secretObject.put("nsp_host", GlobalState.uploadHost);
        ExtraJson result = handleAuthResponse(secretObject.toString());
        this.handler.sendMessage(this.handler.obtainMessage(10010, result));
      }
      catch (NetException e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      // Auth-only tasks always take this branch, even when credentials are cached; file tasks
      // reach it only when a credential is missing.
      Logger.debug("upFile", "-------------------------upload_auth begin---------------------------");
      if (this.isOnlyAuthTask)
        Logger.debug("upFile", "isOnlyAuthTask is true, this is a only auth task! ");
      else
        Logger.debug("upFile", "isOnlyAuthTask is false, this is a fileuploadtask but needing auth!");
      UploadAuthRequest authRequest = new UploadAuthRequest("http://api.dbank.com/rest.php", this.handler);
      authRequest.setListener(this.callback);
      authRequest.setRequestCode(this.modeAuth);
      authRequest.send();
    }
  }

  @Override
  public final void cancel()
  {
  }

  @Override
  public final void pause()
  {
  }

  @Override
  public final void resume()
  {
  }

  /**
   * With a null handler the message is dropped.
   */
  public final void sendMessage(int whatMsg, Object msgObject)
  {
    if (this.handler != null)
      this.handler.sendMessage(this.handler.obtainMessage(whatMsg, msgObject));
  }

  public final void setCallback(TransferProgressHandler callback2)
  {
    this.callback = callback2;
  }

  /**
   * Dispatches on the reply's nsp_upcmd. The three checks are independent ifs, so an unknown
   * command does nothing; REQTBLK and REQTCON are compared after trim, UPSTAT exactly. The
   * argument is cast to String.
   */
  final void handleUploadInitResponse(Object initResult)
  {
    Logger.debug("UploadFileTask", "uploadInitResponse");
    Logger.debug("upFile", "~~uploadInitResponse");
    try
    {
      ExtraJson json = new ExtraJson((String)initResult);
      String command = json.getString("nsp_upcmd");
      if (command.trim().equals("REQTBLK"))
      {
        Logger.debug("upFile", "~~REQTBLK");
        uploadFileContent(json);
      }
      if (command.trim().equals("REQTCON"))
      {
        // REQTCON progress goes out at a quarter, a half and three quarters of fileSize, cast to
        // int: 200000 bytes give 50000, 100000 and 150000 as arg1.
        this.handler.sendMessage(this.handler.obtainMessage(310, (int)(this.fileSize / 4L), 0, String.valueOf(this.fileSize)));
        Logger.debug("upFile", "~~REQTCON");
        File file = new File(this.filePath);
        String tms = new StringBuilder(String.valueOf(System.currentTimeMillis() / 1000L)).toString();
        String fileId = FileChunks.fileId(file);
        String range = json.getString("nsp_range");
        String[] arrayOfRanges = range.split("-");
        int rangeFrom = Integer.parseInt(arrayOfRanges[0]);
        int rangeTo = Integer.parseInt(arrayOfRanges[1]);
        // The requested range is read as text and sent as the nsp_fcon form field rather than a
        // multipart body; it is also signed, between nsp_app and nsp_fid in name order.
        String fileContent = FileChunks.readRange(file, rangeFrom, rangeTo);
        String sign = this.secret + "nsp_app" + "1" + "nsp_fcon" + fileContent + "nsp_fid" + fileId + "nsp_filename" + this.encodedName + "nsp_fmt" + "JSON" + "nsp_fsize" + file.length() + "nsp_range" + range + "nsp_tcon" + "nsp_ts" + tms + "nsp_tstr" + this.token + "nsp_ver" + "1.0";

        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("nsp_app", "1"));
        params.add(new BasicNameValuePair("nsp_ts", tms));
        params.add(new BasicNameValuePair("nsp_fmt", "JSON"));
        params.add(new BasicNameValuePair("nsp_ver", "1.0"));
        params.add(new BasicNameValuePair("nsp_tcon", ""));
        params.add(new BasicNameValuePair("nsp_tstr", this.token));
        params.add(new BasicNameValuePair("nsp_filename", this.uploadFileName));
        params.add(new BasicNameValuePair("nsp_fid", fileId));
        params.add(new BasicNameValuePair("nsp_fsize", Long.toString(file.length())));
        params.add(new BasicNameValuePair("nsp_key", StringUtil.digest(sign)));
        params.add(new BasicNameValuePair("nsp_range", range));
        params.add(new BasicNameValuePair("nsp_fcon", fileContent));

        this.handler.sendMessage(this.handler.obtainMessage(310, (int)(this.fileSize / 2L), 0, String.valueOf(this.fileSize)));
        // Content goes to up_retcon under request code modeBlock, with this task's callback as
        // listener.
        IgnoreResultRequest httpRequest = new IgnoreResultRequest(this.baseUrl + "/up/up_retcon");
        httpRequest.params = params;
        httpRequest.setListener(this.callback);
        httpRequest.setRequestCode(this.modeBlock);
        httpRequest.send();
        this.handler.sendMessage(this.handler.obtainMessage(310, (int)(3L * this.fileSize / 4L), 0, String.valueOf(this.fileSize)));
      }
      if (command.equals("UPSTAT"))
      {
        Logger.debug("upFile", "~~UPSTAT");
        handleUploadResponse(json);
      }
    }
    catch (NetException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * A null argument keeps the current value, which is "/" from the constructors.
   */
  public final void setUploadDir(String uploadDir)
  {
    if (uploadDir != null)
      this.uploadDir = uploadDir;
  }

  /**
   * Accepts the reply as a String or an ExtraJson. Block-protocol replies carry nsp_upcmd: UPSTAT
   * posts nsp_path to the callback as message 10086, and REQTBLK passes the reply back to
   * handleUploadInitResponse. A reply without nsp_upcmd is read in the single-request format,
   * where a success of "true" posts file.path the same way and any other value posts nothing.
   */
  final void handleUploadResponse(Object response)
  {
	    Logger.debug("upFile", "~~uploadRespone");
	    try
	    {
	      ExtraJson ob;
	      if ((response instanceof String))
	    	  ob = new ExtraJson((String)response);
	      else
	    	  ob = (ExtraJson)response;
	      if (ob.has("nsp_upcmd"))
	      {
	        String fileOpertion = ob.getString("nsp_upcmd");
	        if (fileOpertion.equals("UPSTAT"))
	        {
	          String fileUrl = ob.getString("nsp_path");
	          Logger.debug("upFile", "fileUrl = " + fileUrl);
	          Logger.debug("upFile", "uploadFileUrl = " + String.valueOf(this.uploadFileUrlCode));
	          this.callback.sendMessage(this.callback.obtainMessage(10086, fileUrl));
	        }
	        else if (fileOpertion.trim().equals("REQTBLK"))
	        {
	        	handleUploadInitResponse(response);
	        }
	      }
	      else
	      {
	        Logger.debug("upFile", "ob.toString() == " + ob.toString());
	        String suc = ob.getString("success");
	        Logger.debug("upFile", "success = " + suc);
	        if ("true".equals(suc))
	        {
	        	ExtraJson flieInfo = ob.getJSONObject("file");
	          Logger.debug("upFile", "ob.getJSONObject(\"file\") = " + flieInfo);
	          String fileUrl = flieInfo.getString("path");
	          Logger.debug("upFile", "fileUrl = " + fileUrl);
	          Logger.debug("upFile", "uploadFileUrl = " + String.valueOf(this.uploadFileUrlCode));
	          callback.sendMessage(callback.obtainMessage(10086, fileUrl));
	        }
	      }
	    }
	    catch (NetException e)
	    {
	      e.printStackTrace();
	    }
  }

  public final ExtraJson handleAuthResponse(Object authResult)
  {
    Logger.debug("UploadFileTask", "uploadAuthResphonse");
    Logger.debug("upFile", "~~uploadAuthResphonse");
    ExtraJson json = null;
    try
    {
      json = new ExtraJson((String)authResult);
      this.secret = json.getString("secret");
      this.token = json.getString("nsp_tstr");
      this.baseUrl = ("http://" + json.getString("nsp_host"));
      // 1 when no upload credentials are cached yet
      int isAuth = 0;
      // Worked out before GlobalState is written, so it tells whether credentials were missing
      // when this reply came in.
      if ((GlobalState.uploadHost == null) || ("".equals(GlobalState.uploadHost.trim())) || (GlobalState.uploadToken == null) || ("".equals(GlobalState.uploadToken)) || (GlobalState.uploadSecret == null) || ("".equals(GlobalState.uploadSecret)))
        isAuth = 1;

      // Auth-only tasks always overwrite the global credentials; file tasks write them only when
      // they were missing, and then go on to upload.
      if (this.isOnlyAuthTask)
      {
        GlobalState.uploadHost = json.getString("nsp_host");
        GlobalState.uploadToken = this.token;
        GlobalState.uploadSecret = this.secret;
      }
      else if (uploadMode == 0)
      {
        Logger.debug("UploadFileTask", "this is a fileuploadtask, use normal upload mode.");
        if (isAuth != 0)
        {
          GlobalState.uploadHost = json.getString("nsp_host");
          GlobalState.uploadToken = this.token;
          GlobalState.uploadSecret = this.secret;
        }
        // Returns json filled with key, file id, size and name, or the same json after a printed
        // exception.
        json = uploadFileDirect(json);
      }
      else
      {
        Logger.debug("upFile", "this ia a fileuploadtask, and call upload_init() directory!");
        if (isAuth != 0)
        {
          GlobalState.uploadHost = json.getString("nsp_host");
          GlobalState.uploadToken = this.token;
          GlobalState.uploadSecret = this.secret;
        }
        Logger.debug("upFile", "------- init begin: " + DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString());
        // Returns null when GlobalState.jid is null; in the cached-credentials path, execute posts
        // that null as the object of message 10010.
        json = sendUploadInitWithResult(json);
        Logger.debug("upFile", "ob = " + json);
      }
    }
    catch (NetException e)
    {
      // On a NetException the trace is printed and json is returned as it stands, which is null if
      // the ExtraJson constructor threw.
      e.printStackTrace();
    }
    return json;
  }
}
