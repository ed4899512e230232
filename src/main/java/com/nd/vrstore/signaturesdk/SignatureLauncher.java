/*
 * Signs an APK for this device in one pass on the caller's thread. It reports onStart, fetches the
 * device file from SignatureDao by hardware serial, model and organisation name, and
 * Base64-decodes it. It then reports step 1, writes a copy of the APK with that file added under
 * assets, reports step 2, and ends with onComplete and the copy's path. Server and decode failures
 * end in onError with code 1 and file failures with code 2; each error path returns at once with
 * no further callbacks.
 */
package com.nd.vrstore.signaturesdk;

import android.content.Context;
import android.os.Build;

import com.nd.pad.icr.utils.AppUtils;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.vrlog.Log;
import com.nd.vrstore.signaturesdk.apk.Base64Decoder;
import com.nd.vrstore.signaturesdk.internal.SignatureListener;
import com.nd.vrstore.signaturesdk.server.DeviceInfo2;
import com.nd.vrstore.signaturesdk.server.SignatureDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Signs a VR APK for this device: the signing server's file for this device goes into the APK's assets as
 * {@code oculussig_<device id>} (the per-device signature file a Gear VR app needs), in a copy beside the APK.
 * Runs on the caller's thread and reports to the listener before it returns.
 */
public final class SignatureLauncher {

	private static final int STEP_FILE_FETCHED = 1;
	private static final int STEP_FILE_ADDED = 2;
	private static final int ERROR_SERVER = 1;
	private static final int ERROR_FILE = 2;

	private SignatureLauncher() {
	}

	public static void sign(Context context, String apkPath, String orgName, SignatureListener listener) {
		listener.onStart();
		String deviceId = AppUtils.getHardwareSerialCode();
		byte[] deviceFile;
		try {
			DeviceInfo2 info = new SignatureDao().fetchSignature(deviceId, Build.MODEL, orgName);
			// A missing reply or missing file is reported as a server error without any exception
			// being thrown.
			if (info == null || info.getDeviceFile() == null) {
				listener.onError(ERROR_SERVER, "no device file for " + deviceId);
				return;
			}
			deviceFile = Base64Decoder.decodeToBytes(info.getDeviceFile());
		} catch (DaoException | RuntimeException e) {
			Log.warn("fetch device file failed: " + e);
			listener.onError(ERROR_SERVER, String.valueOf(e.getMessage()));
			return;
		}
		listener.onStep(STEP_FILE_FETCHED);
		File apk = new File(apkPath);
		// The copy sits beside the source with the device id prefixed: /data/app.apk for device
		// ABC123 becomes /data/ABC123_app.apk.
		File dest = new File(apk.getParentFile(), deviceId + "_" + apk.getName());
		try {
			copyWithEntry(apk, dest, "assets/oculussig_" + deviceId, deviceFile);
		} catch (IOException e) {
			Log.warn("write signed apk failed: " + e);
			// A half-written copy is removed, so a failed run leaves only the source APK.
			dest.delete();
			listener.onError(ERROR_FILE, String.valueOf(e.getMessage()));
			return;
		}
		listener.onStep(STEP_FILE_ADDED);
		listener.onComplete(dest.getPath());
	}

	private static void copyWithEntry(File source, File dest, String entryName, byte[] content) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(source));
			 ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest))) {
			byte[] buffer = new byte[8192];
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				// An entry already carrying the signature name is dropped, since ZipOutputStream
				// rejects a duplicate name when the new entry is added at the end.
				if (entry.getName().equals(entryName)) {
					continue;
				}
				// Each entry is rewritten under its name alone, so the copy takes the output
				// stream's default compression rather than the source entry's method and sizes.
				out.putNextEntry(new ZipEntry(entry.getName()));
				for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
				out.closeEntry();
			}
			out.putNextEntry(new ZipEntry(entryName));
			out.write(content);
			out.closeEntry();
		}
	}
}
