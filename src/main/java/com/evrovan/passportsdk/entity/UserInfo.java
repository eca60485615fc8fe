/*
 * Mutable holder for one user's fields: each getter returns exactly what its setter last stored,
 * with no checks or copies, so an unset string reads null and gender or infoTime read 0.
 */
package com.evrovan.passportsdk.entity;

/**
 * 登录用户的信息
 */
public class UserInfo {
	private String sgid;
	private String userId;
	private String avatarUrl;
	private String accountType;
	/**
	 * Kept as an int with no range check; 0 is also the value when nothing was set, so an unset
	 * gender cannot be told from a stored 0.
	 */
	private int gender;
	private String uniqName;
	private String packageName;
	/**
	 * No unit or clock is enforced here; the value is kept exactly as given.
	 */
	private long infoTime;

	public String getSgid() {
		return sgid;
	}

	public void setSgid(String sgid) {
		this.sgid = sgid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getUniqName() {
		return uniqName;
	}

	public void setUniqName(String uniqName) {
		this.uniqName = uniqName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public long getInfoTime() {
		return infoTime;
	}

	public void setInfoTime(long infoTime) {
		this.infoTime = infoTime;
	}
}
