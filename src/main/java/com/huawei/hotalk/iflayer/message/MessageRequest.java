package com.huawei.hotalk.iflayer.message;

import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.logic.model.MessageItem;

/**
 * Define the single chat request
 *
 */
public final class MessageRequest extends RequestState {

	/**
	 * The content of the message item
	 */
	private MessageItem message;

	/**
	 * The file path
	 */
	private String filePath;

	/**
	 * File name, set apart from the file path; neither field is checked, so both stay null until
	 * set.
	 */
	private String fileName;

	/**
	 * Get the file path
	 * 
	 * @return The file path
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * Set the message item
	 * 
	 * @param message
	 */
	public void setMessage(MessageItem message) {
		this.message = message;
	}

	/**
	 * Set the file path
	 * 
	 * @param filePath
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Get the message item
	 * 
	 * @return The message item
	 */
	public MessageItem getMessage() {
		return message;
	}

	/**
	 * Stores the name as given; null and empty values are accepted.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

}
