package com.galnedor.P2PCam264;

/**
 * One camera the user added, as the screens read it. It stands at the same position in
 * DeviceListActivity.DeviceList as its MyCamera in CameraList.
 */
public class DeviceInfo {
	public String UID;
	public String UUID;
	public String NickName;
	public String Status;
	public String View_Account;
	public String View_Password;
	public int ChannelIndex;

	public DeviceInfo(String uuid, String nickName, String uid, String viewAccount, String viewPassword, String status, int channelIndex) {
		UUID = uuid;
		NickName = nickName;
		UID = uid;
		View_Account = viewAccount;
		View_Password = viewPassword;
		Status = status;
		ChannelIndex = channelIndex;
	}
}
