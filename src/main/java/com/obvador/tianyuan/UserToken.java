/*
 * Holds one user's identity fields (id, names, token and image) and carries them between
 * components as a Parcelable. writeToParcel and the Parcel constructor must use the same field
 * order, because Parcel strings are read back by position. toString renders the same six fields as
 * a JSON object instead. Every setter except setNickname is package-private, so only code in this
 * package can change those fields.
 */
package com.obvador.tianyuan;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class UserToken implements Parcelable {

    private String userid;
    private String username;
    private String farmname;
    private String nickname;
    private String usrToken;
    private String usrImage;

    public UserToken(String userid, String username, String farmname, String nickname, String usrToken, String usrImage) {
        this.userid = userid;
        this.username = username;
        this.farmname = farmname;
        this.nickname = nickname;
        this.usrToken = usrToken;
        this.usrImage = usrImage;
    }

    /**
     * Reads the six strings in exactly the order writeToParcel writes them; swapping two reads
     * would silently put, for example, the username into userid.
     */
    public UserToken(Parcel in) {
        this.userid = in.readString();
        this.username = in.readString();
        this.farmname = in.readString();
        this.nickname = in.readString();
        this.usrToken = in.readString();
        this.usrImage = in.readString();
    }

    public String getUserid() {
        return userid;
    }

    void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    void setUsername(String username) {
        this.username = username;
    }

    public String getFarmname() {
        return farmname;
    }

    void setFarmname(String farmname) {
        this.farmname = farmname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUsrToken() {
        return usrToken;
    }

    void setUsrToken(String usrToken) {
        this.usrToken = usrToken;
    }

    public String getUsrImage() {
        return usrImage;
    }

    void setUsrImage(String usrImage) {
        this.usrImage = usrImage;
    }

    /**
     * Returns 0 because the object carries only strings and no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * 将传递的数据打包
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(userid);
        out.writeString(username);
        out.writeString(farmname);
        out.writeString(nickname);
        out.writeString(usrToken);
        out.writeString(usrImage);
    }

    /**
     * The Parcelable framework looks up this static field by name to rebuild UserToken instances;
     * it delegates to the Parcel constructor.
     */
    public static final Creator<UserToken> CREATOR = new Creator<UserToken>() {

        /**
         * 填充来解包
         * 需要注意 顺序。根据上面的写入顺序 读出
         */
        public UserToken createFromParcel(Parcel in) {
            return new UserToken(in);
        }

        /**
         * n 要创建的数组大小
         */
        public UserToken[] newArray(int n) {
            return new UserToken[n];
        }
    };

    @Override
    public String toString() {
        // Returns null if building the JSON throws. JSONObject.put with a null value removes the
        // key, so null fields are simply absent from the output.
        String result = null;
        try {
            JSONObject json = new JSONObject();
            json.put("userid",   this.userid);
            json.put("username", this.username);
            json.put("farmname", this.farmname);
            json.put("nickname", this.nickname);
            json.put("usrToken", this.usrToken);
            json.put("usrImage", this.usrImage);
            result = json.toString();
        } catch(Exception e) {}
        return result;
    }
}
