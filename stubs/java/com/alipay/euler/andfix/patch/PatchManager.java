// Stand-in for the AndFix hot-patch loader (com.alipay.euler.andfix.patch.PatchManager), which no
// registry serves. It keeps the calls MyApplication makes and applies no patch.
package com.alipay.euler.andfix.patch;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class PatchManager {

	public PatchManager(Context context) {
	}

	public void init(String appVersion) {
	}

	public void loadPatch() {
	}

	/** @throws IOException when the patch file does not exist */
	public void addPatch(String path) throws IOException {
		if (!new File(path).isFile())
			throw new IOException("patch not found: " + path);
	}
}
