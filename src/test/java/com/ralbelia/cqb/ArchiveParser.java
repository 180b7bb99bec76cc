package com.ralbelia.cqb;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.IOException;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Plays the device's package parser, which Robolectric lacks, for the start: an archive's signers
 * are the certificates that sign its entries (a JAR-signed apk).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveParser extends ShadowApplicationPackageManager {

	@Implementation
	@Override
	protected PackageInfo getPackageArchiveInfo(String path, int flags) {
		PackageInfo info = super.getPackageArchiveInfo(path, flags);
		return info != null ? info : parse(path);
	}

	private static PackageInfo parse(String path) {
		Set<Signature> signers = new LinkedHashSet<Signature>();
		try (JarFile jar = new JarFile(path, true)) {
			for (JarEntry entry : Collections.list(jar.entries())) {
				// An entry's signers are known once it is read to its end.
				jar.getInputStream(entry).readAllBytes();
				for (CodeSigner signer : entry.getCodeSigners() == null ? new CodeSigner[0] : entry.getCodeSigners()) {
					signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
				}
			}
		} catch (IOException | GeneralSecurityException | SecurityException e) {
			return null;
		}
		if (signers.isEmpty()) {
			return null;
		}
		PackageInfo info = new PackageInfo();
		info.signatures = signers.toArray(new Signature[0]);
		return info;
	}
}
