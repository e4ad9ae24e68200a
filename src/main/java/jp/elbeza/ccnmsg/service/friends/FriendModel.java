/*
 * Holds one friend's data in public fields that Gson fills by name from server JSON. Equality
 * depends on userkey alone, and the two copy methods either duplicate or overwrite a fixed subset
 * of fields.
 */
package jp.elbeza.ccnmsg.service.friends;

import java.io.Serializable;

import jp.elbeza.ccnmsg.view.ScalableImageView;

public class FriendModel extends UIEditHelper implements Serializable
{

	public int versioncode;
	public String memberstatus;
	public String local_nickname;
	public String nickname;
	public String photourl;
	public String photothumburl;
	public String comment;
	public String phonelist;
	public String userkey;

	public boolean frhist;

    /**
     * Stays -1 when the JSON omits relation, because Gson builds the object through its
     * no-argument constructor.
     */
    public int relation = -1;
    public boolean is_new_friend = false;

    public String actiontype;

    public String changed;
    
    /** ordinal of ScalableImageView.ImageSize */
    public int portraitSize = ScalableImageView.ImageSize.MEDIUM.ordinal();
    
	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof FriendModel))
			return false;
		// Compares userkey only, so this object's userkey must be non-null.
		return this.userkey.equals(((FriendModel) o).userkey);

	}
	
	/**
	 * frhist, is_new_friend and ui_edit are not copied, so the clone keeps their default values.
	 */
	public FriendModel copy()
	{
		FriendModel clone = new FriendModel();
		
		clone.memberstatus = this.memberstatus;
		clone.local_nickname = this.local_nickname;
		clone.nickname = this.nickname;
		clone.photourl = this.photourl;
		clone.relation = this.relation;
		clone.phonelist = this.phonelist;
		clone.actiontype = this.actiontype;
		clone.versioncode = this.versioncode;
		clone.photothumburl = this.photothumburl;
		clone.comment = this.comment;
		clone.userkey = this.userkey;
		clone.changed = this.changed;
		clone.portraitSize = this.portraitSize;
		
		return clone;
	}
	
	/**
	 * Overwrites only these fields. memberstatus, phonelist, actiontype, changed, frhist and
	 * is_new_friend keep their current values.
	 */
	public void copy(FriendModel parent){
		
		this.local_nickname = parent.local_nickname;
		this.nickname = parent.nickname;
		this.photourl = parent.photourl;
		this.relation = parent.relation;
		this.versioncode = parent.versioncode;
		this.photothumburl = parent.photothumburl;
		this.comment = parent.comment;
		this.userkey = parent.userkey;
		this.portraitSize = parent.portraitSize;
	}

}
