/*
 * Plays the animation stored at the asset's zippath each time the dialog is shown. The dialog
 * hides when playback finishes, and shows a toast and hides when playback fails.
 */
package com.obvador.tianyuan.dialog;

import android.widget.Toast;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.object.ToolAsset;
import com.obvador.tianyuan.view.ToolPlayer;

public class ToolsDialog extends PageDialog implements ToolPlayer.OnPlayerListener {

	ToolPlayer toolPlayer;
	ToolAsset toolAsset;

	public ToolsDialog(PageSingle pageToken, ToolAsset toolAsset) {
		super(pageToken);
		this.toolAsset = toolAsset;
		setContentView(R.layout.dialog_tools);

		toolPlayer = (ToolPlayer)findViewById(R.id.toolPlayer);
		// Registers this dialog as the player's listener, so onPlayFinish and onPlayFailed are
		// what close it.
		toolPlayer.OnPlayerListener(this);
	}

	@Override
	public void show() {
		super.show();
		// Playback restarts on every show, after the base dialog has been displayed.
		toolPlayer.displayVideo(toolAsset.zippath);
	}

	@Override
	public void onPlayFinish() {
		hide();
	}

	@Override
	public void onPlayFailed() {
		Toast.makeText(getContext(), "动画资源错误", Toast.LENGTH_SHORT).show();
		hide();
	}

}
