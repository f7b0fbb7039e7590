/*
 * Hands upload jobs to a shared pool of three threads, created on first use: startAuthTask queues
 * a task that only fetches upload credentials, and uploadFile queues one that uploads a local
 * file. Each call wires a new UploadFileTask to a new TransferProgressHandler built from that task
 * and the caller's Handler, then submits it. The listener and uploader fields keep only the latest
 * pair.
 */
package com.huawei.hotalk.logic.transfer;

import android.os.Handler;

import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.service.executor.ThreadPool;
import com.lorvitro.android.service.executor.ServiceListener;

import java.io.File;

public final class FileUploadLogic
{
  /**
   * Created on the first getInstance call and reused by every later call.
   */
  private static FileUploadLogic instance;
  private final String tag = "FileUploadLogic";
  private TransferProgressHandler listener;
  private ServiceListener uploader;
  private ThreadPool taskScheduler;

  public static FileUploadLogic getInstance()
  {
    if (instance == null)
      instance = new FileUploadLogic();
    return instance;
  }

  public final synchronized void startAuthTask(Handler handler)
  {
    // Whichever method runs first builds the pool, so both methods share it.
    if (taskScheduler == null)
      taskScheduler = new ThreadPool(3);
    UploadFileTask uploadTask = new UploadFileTask(handler);
    uploadTask.setUploadDir("");
    listener = new TransferProgressHandler(uploadTask, handler);
    uploadTask.setCallback(listener);
    uploader = taskScheduler.submit(uploadTask);
  }

  public final synchronized void uploadFile(String fileName, Handler handler, String remotePath, String uploadDir)
  {
    File file = new File(fileName);
    // A missing path only logs; no task is queued and the caller's Handler gets no message.
    if (!file.exists())
    {
      Logger.debug("FileUploadLogic", "the file for uploading is not exists or is wrong.");
    }
    else
    {
      if (taskScheduler == null)
        taskScheduler = new ThreadPool(3);
      // A 99999-byte file goes to the three-argument constructor, which uploads in one request; a
      // file of 100000 bytes or more goes to the byte-marker constructor, which uses the
      // init-then-blocks flow.
      UploadFileTask uploadTask;
      // small files go up in a single request, larger ones in blocks
      if (100000L > file.length())
        uploadTask = new UploadFileTask(fileName, handler, remotePath);
      else
        uploadTask = new UploadFileTask(fileName, handler, remotePath, (byte)0);
      uploadTask.setUploadDir(uploadDir);
      listener = new TransferProgressHandler(uploadTask, handler);
      uploadTask.setCallback(listener);
      uploader = taskScheduler.submit(uploadTask);
    }
  }
}
