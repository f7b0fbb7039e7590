/*
 * Holds a user's profile card, either empty or read from a vCard. Every String field starts as "",
 * so a fresh profile has no null strings; avatar and photoData stay null. The vCard constructor
 * replaces a default only when the card has that value. Most text values go through
 * StringUtil.decode, and the nickname is also trimmed, while the pinyin, version, photo, gender
 * and jabberId values are taken raw.
 */
package com.huawei.hotalk.logic.model;

import com.huawei.hotalk.util.StringUtil;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;

import java.util.ArrayList;

public final class ProfileInfo {
    // Other names some callers use: solnoraId for jabberId, name and nickname for nickName,
    // signature for signatureText, pinyin for pinyinFull, shortPinyin for pinyinName. The
    // constructors fill them alike.
    public String solnoraId = "";
    public String name = "";
    public String nickname = "";
    public String signature = "";
    public String pinyin = "";
    public String shortPinyin = "";
    public ArrayList extras;
    public String locality;
    public String nickName;
    public String pinyinName;
    public String pinyinFull;
    public String version;
    public byte[] avatar;
    /** Encoded bitmap of a new card photo before it is sent. */
    public byte[] photoData;
    /**
     * salt, hash2, isPublic and isVisible are private and only set to their defaults in this
     * class.
     */
    private String salt;
    public String jabberId;
    public String school;
    public String signatureText;
    public String phone;
    public String gender;
    public String email;
    private String hash2;
    public String photo;
    public String organization;
    public String birthday;
    private boolean isPublic;
    private boolean isVisible;

    public ProfileInfo() {
        this.version = "";
        this.photo = "";
        this.pinyinName = "";
        this.pinyinFull = "";
        this.nickName = "";
        this.gender = "";
        this.jabberId = "";
        this.birthday = "";
        this.isPublic = false;
        this.isVisible = false;
        this.phone = "";
        this.extras = new ArrayList();
        this.email = "";
        this.hash2 = "";
        this.salt = "";
        this.signatureText = "";
        this.locality = "";
        this.organization = "";
        this.school = "";
    }

    public ProfileInfo(VCard vc) {
        this.version = "";
        this.photo = "";
        this.pinyinName = "";
        this.pinyinFull = "";
        this.nickName = "";
        this.gender = "";
        this.jabberId = "";
        this.birthday = "";
        this.isPublic = false;
        this.isVisible = false;
        this.phone = "";
        this.extras = new ArrayList();
        this.email = "";
        this.hash2 = "";
        this.salt = "";
        this.signatureText = "";
        this.locality = "";
        this.organization = "";
        this.school = "";
        if (vc.getNickName() != null) {
            this.nickName = StringUtil.decode(vc.getNickName()).trim();
        }
        // APY fills pinyinName, which is later copied to shortPinyin; PY fills pinyinFull, which
        // is later copied to pinyin.
        if (vc.getField("X-HUAWEI-APY") != null) {
            this.pinyinName = vc.getField("X-HUAWEI-APY");
        }
        if (vc.getField("X-HUAWEI-PY") != null) {
            this.pinyinFull = vc.getField("X-HUAWEI-PY");
        }
        if (vc.getVer() != null) {
            this.version = vc.getVer();
        }
        if (vc.getPhoto() != null) {
            this.photo = vc.getPhoto();
        }
        if (vc.getField("X-SOLNORA-GENDER") != null) {
            this.gender = vc.getField("X-SOLNORA-GENDER");
        }
        if (vc.getJabberId() != null) {
            this.jabberId = vc.getJabberId();
        }
        // Only the home CELL number is read, and the locality below comes from the home address.
        if (vc.getPhoneHome("CELL") != null) {
            this.phone = StringUtil.decode(vc.getPhoneHome("CELL"));
        }
        if (vc.getEmailHome() != null) {
            this.email = StringUtil.decode(vc.getEmailHome());
        }
        if (vc.getField("X-SOLNORA-SIGNATURE") != null) {
            this.signatureText = StringUtil.decode(vc.getField("X-SOLNORA-SIGNATURE"));
        }
        if (vc.getField("BDAY") != null) {
            this.birthday = StringUtil.decode(vc.getField("BDAY"));
        }
        if (vc.getAddressFieldHome("LOCALITY") != null) {
            this.locality = StringUtil.decode(vc.getAddressFieldHome("LOCALITY"));
        }
        if (vc.getOrganization() != null) {
            this.organization = StringUtil.decode(vc.getOrganization());
        }
        if (vc.getField("X-SOLNORA-SCHOOL") != null) {
            this.school = StringUtil.decode(vc.getField("X-SOLNORA-SCHOOL"));
        }
        // Raw image bytes from the card; stays null when the card has none.
        if (vc.getAvatar() != null) {
            this.avatar = vc.getAvatar();
        }
        // Copied after all reads, so the aliases get the decoded, trimmed values: a nickname that
        // decodes to " Ann " ends as "Ann" in nickName, name and nickname. Later writes to one
        // field are not mirrored to the other.
        this.solnoraId = this.jabberId;
        this.name = this.nickName;
        this.nickname = this.nickName;
        this.signature = this.signatureText;
        this.pinyin = this.pinyinFull;
        this.shortPinyin = this.pinyinName;
    }
}
