/*
 * Holds one fetched page of friends' stamps: frinfoList lists the friends, and stampList holds all
 * stamps in one flat list, each tagged with its owner's midx, so per-friend queries scan stampList
 * for that midx.
 */
package jp.elbeza.ccnmsg.service.stamp;

import java.util.ArrayList;

public class FriendStampListModel {
	public String txid;
	public int totalCount;
	public int page;
	public int[] first_index;
	public ArrayList<FriendInfo> frinfoList;
	public ArrayList<FriendStamp> stampList;
	public long time;

	public int getStampCount(int midx) {
		int count = 0;

		for (FriendStamp s : this.stampList) {
			if (s.midx == midx)
				count++;
		}

		return count;
	}

	public int getGroupCount() {
		return this.frinfoList == null ? 0 : this.frinfoList.size();
	}

	/**
	 * Returns the skey of the index-th (zero-based) stamp owned by midx, in list order; with
	 * owners 5,7,5, midx 5 and index 1, it returns the third stamp's skey, and it returns null
	 * when fewer stamps match.
	 */
	public String getSkey(int midx, int index) {
		int count = 0;

		for (int i = 0; i < this.stampList.size(); i++) {
			FriendStamp fs = this.stampList.get(i);
			if (fs.midx == midx) {
				if (count == index) {
					return fs.skey;
				}

				count++;
			}
		}

		return null;
	}

	public class FriendInfo {
		public int midx;
		public String photourl;
		public String photothumburl;
		public String nickname;

		/**
		 * Equality rests on midx alone.
		 */
		@Override
		public boolean equals(Object o) {
			FriendInfo that = (FriendInfo)o;

			return this.midx == that.midx;
		}
	}

	public class FriendStamp {
		public int midx;
		public String skey;
		public String image;
		public String thumb;
		public boolean last;
	}
}
