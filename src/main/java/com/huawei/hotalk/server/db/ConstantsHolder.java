/*
 * Collects the provider authority, database file name, table names and CREATE TABLE statements
 * shared by the contract classes, the content provider and the database helper. The table names
 * feed both the contract URIs and the provider's TABLE_NAMES array. The helper runs the CREATE
 * statements on a fresh database, and runs some of them again during upgrades. Every statement
 * uses 'if not exists', so running one against a database that already has the table changes
 * nothing.
 */
package com.huawei.hotalk.server.db;

public final class ConstantsHolder {
	/**
	 * Every contract URI and every URI_MATCHER pattern is built from this value, so changing it
	 * moves all of them together.
	 */
	static final String AUTHORITY = "com.solnora";
	/**
	 * File name passed to SQLiteOpenHelper; a different name opens a separate, empty database.
	 */
	static final String DB_NAME = "Solnora.db";

	/**
	 * Each name must equal the table named in its CREATE statement below, because the provider
	 * addresses tables by these strings while the helper creates them from the statements.
	 */
	static final String TABLE_FRIEND = "table_friend";
	static final String TABLE_MESSAGE = "table_message";
	static final String TABLE_CHAT = "table_chat";
	static final String TABLE_GROUP_LIST = "table_grouplist";
	static final String TABLE_GROUP_CHAT = "table_groupchat";
	/**
	 * The constant name and the table name differ: this is table_card, created by
	 * CREATE_TABLE_TABLE_MYCARD.
	 */
	static final String TABLE_MY_CARD = "table_card";
	static final String TABLE_MEMBER = "table_member";
	static final String TABLE_CONTACTS_CACHE = "table_contactscache";
	static final String TABLE_LOCAL_CONTACTS = "table_localcontacts";
	static final String TABLE_PHONE_NUMBER = "table_phonenumber";
	/*群发消息表和群发成员表*/
	static final String TABLE_BROADCAST_MEMBER = "table_broadcastmember";
	static final String TABLE_BROADCAST_CHAT = "table_broadcastchat";
	
	static final String TABLE_CONTACT_ONLINE_STATUS = "table_contactonlinestatus";
	
	static final String TABLE_BLESS_SMS = "table_blesssms";

	static final String CREATE_TABLE_TABLE_FRIEND = "create table if not exists table_friend(id integer primary key,name"
			+ " text,spell_fullname text,solnora_id text,icon_url text,icon blob,first_letter text,first_name_index text,fiend_type integer)";

	/**
	 * A fresh install gets all of these columns at once, while older databases reach the same set
	 * through onUpgrade's alter steps, so a new column must be added in both places.
	 */
	static final String CREATE_TABLE_TABLE_MESSAGE = "create table if not exists table_message(_id integer primary key,msg_status integer,send_msg_status integer,msg_content_type integer,"
			+ "solnora_id text,msg_content text,msg_date long,msg_thumbnail text, msg_packetid text, msg_cid text, msg_url text,msg_time text,msg_image_is_photograph text, is_sms integer default 0, "
			+ "thread_id integer default 0,sms_id integer default 0,phone text,receive_downthumb_result integer default 0, media_id text, media_url text, media_time text, media_size long, media_remark text )";

	/**
	 * solnora_id is unique, so inserting a second chat row for the same id fails and the
	 * provider's insert returns null.
	 */
	static final String CREATE_TABLE_TABLE_CHAT = "create table if not exists table_chat(id integer primary key,solnora_id text unique,"
			+ "name text,last_message text,last_message_date text,photo blob,message_status integer,send_message_status integer,"
			+ "message_type integer,message_unread_number integer,chat_type integer,is_sms integer default 0, thread_id integer default 0,"
			+ "sms_id integer default 0,phone text, members_md5 text,draft_content text )";
	
	static final String CREATE_TABLE_TABLE_GROUP_LIST = "create table if not exists table_grouplist(id integer primary key,group_id text unique,name"
		+ " text,last_message text,last_message_date text,message_status integer,send_message_status integer,"
		+ "message_type integer,remind_message_is_open_or_close integer,message_unread_number integer default 0,member_count integer default 0,draft_content text )";

	static final String CREATE_TABLE_TABLE_GROUP_CHAT = "create table if not exists table_groupchat(_id integer primary key,msg_status integer,msg_content_type integer,"
			+ "solnora_id text,msg_content text,group_name text,msg_thumbnail text,send_msg_status Integer,msg_date long,group_id text,msg_time text,msg_image_is_photograph text," +
			"msg_cid text,msg_url text,receive_downthumb_result integer default 0,msg_packetid text, media_id text, media_url text, media_time text, media_size long, media_remark text)";

	static final String CREATE_TABLE_TABLE_MYCARD = "create table if not exists table_card(card_id integer primary key,card_name text,name_apy text,name_py text,card_var text,photo_hash text,card_headImg"
			+ " blob,card_gender text,card_solnoraId text unique,card_phone text,card_email text,card_signature text,card_birthday text,card_address text,card_company text,card_school text,is_localcontact integer default 0 )";

	/**
	 * The composite primary key lets one solnora_id appear in many groups but only once per
	 * groud_id.
	 */
	static final String CREATE_TABLE_TABLE_MEMBER = "create table if not exists table_member(solnora_id text not null,nick_name text,"
			+ "groud_id text not null,online integer,version text,photo blob,is_master integer default 0, primary key(solnora_id,groud_id) )";
	
	/**
	 * This table declares no primary key, so _id is an ordinary column whose values can repeat.
	 */
	static final String CREATE_TABLE_TABLE_CONTACTS_CACHE = "create table if not exists table_contactscache" +
			"(_id integer,version integer)";
	
	/**
	 * contact_id is unique: inserting a second row with the same contact_id fails.
	 */
	static final String CREATE_TABLE_TABLE_LOCAL_CONTACTS = "create table if not exists table_localcontacts(_id integer primary key,displayname text,spellfullname text,"
			+ "first_letter text,contact_id integer unique,version integer,photo blob,photo_url text,friend_timestamp integer )";
	
	static final String CREATE_TABLE_TABLE_PHONE_NUMBER = "create table if not exists table_phonenumber(contact_id integer,phone_number text,solnora_id text,"
		+ "field_num integer,visit_times integer )";
	
	static final String CREATE_TABLE_TABLE_BROADCASTCHAT = "create table if not exists table_broadcastchat(_id integer primary key,broadcast_id text not null,"
		+"address text not null,solnora_id text,broadcast_name text,is_sms integer,send_msg_status integer,msg_status integer,msg_date long,msg_cid text,msg_time text," 
		+"msg_packetid text, msg_content_type integer,msg_content text,msg_thumbnail text,mes_image_is_photograph text, " +
				"media_id text, media_url text, media_time text, media_size long, media_remark text )";
	
	static final String CREATE_TABLE_TABLE_BROADCASTMEMBER = "create table if not exists table_broadcastmember(_id integer primary key,broadcast_id text not null,"
		+"address text not null )";
	
	/**
	 * msg_type and msg_id are not null; an insert that omits either one fails.
	 */
	static final String CREATE_TABLE_TABLE_BLESSSMS = "create table if not exists table_blesssms" +
			"(_id integer primary key,msg_type integer not null,msg_id integer not null,msg_content text,msg_date text" +
			",msg_hotnum integer,msg_issend integer,msg_isdel integer)";
	
	/**
	 * solnora_id is unique, and both time columns start at 0 when an insert leaves them out.
	 */
	static final String CREATE_TABLE_TABLE_CONTACT_ONLINE_STATUS = "create table if not exists table_contactonlinestatus(" +
			"_id integer primary key, solnora_id text unique, phone text, " +
			"last_online_time long default 0, last_check_time long default 0 )";
	
	/**
	 * Private constructor: the class only holds constants.
	 */
	private ConstantsHolder() {
	}
}
