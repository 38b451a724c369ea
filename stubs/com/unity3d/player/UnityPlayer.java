/**
 * Unity引擎的替身（stand-in），不是Unity：游戏运行时由Unity提供这个类。
 * 这里只把每条消息打印成一行（游戏对象 方法 内容），并保存下来供调用方读取。
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println(gameObject + " " + method + " " + message);
		// Stored and printed; Unity instead calls method on gameObject.
		messages.add(message);
	}
}
