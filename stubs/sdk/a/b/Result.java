package a.b;

/**
 * Stand-in for the camera cloud SDK's generic command result (an obfuscated class of its jar).
 * CmdDispose hands it to CmdHandleListener.handleResult: status 1 is success, what names the command
 * (400 chat registration, 402 nick/head lookup) and data carries that command's answer.
 */
public class Result {
	public int status;
	public int what;
	public Object data;

	public Result(int status, int what, Object data) {
		this.status = status;
		this.what = what;
		this.data = data;
	}
}
