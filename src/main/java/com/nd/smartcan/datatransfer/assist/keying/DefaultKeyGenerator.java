package com.nd.smartcan.datatransfer.assist.keying;

/**
 * Default key generator: joins url, path and the download flag with "||"
 */
public class DefaultKeyGenerator implements IKeyGenerator {
	@Override
	public String generate(String url, String path, boolean isDownFile) {
		// Example: url "u", path "p", false gives "u||p||isDownFile=false". A null url or path
		// appears as "null".
		return new StringBuilder().append(url).append("||").append(path).append("||isDownFile=").append(isDownFile).toString();
	}
}
