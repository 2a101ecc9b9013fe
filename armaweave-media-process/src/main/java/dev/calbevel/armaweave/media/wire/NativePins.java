/*
 * Holds the fixed table that Platform.pin searches by platform key and library name. Each row's
 * file name and hash feed Platform.extractedName, which puts the first sixteen hash characters
 * before the file extension. The table is plain data with no lookup logic of its own, so nothing
 * here checks that rows are unique or that a hash is well formed.
 */
package dev.calbevel.armaweave.media.wire;

/**
 * The pinned native library set. Each entry is {@code {platform, name, file, sha256}}; an
 * extracted library gets a name made unique by its hash, so a stale or mismatched copy is
 * never reused.
 */
public final class NativePins {
    /**
     * Rows are read by position. Index 0 must equal a Platform.key value such as "linux-x86_64".
     * Index 1 is the name callers pass to Platform.pin. Index 2 must contain a dot for
     * extractedName, and index 3 needs at least sixteen characters. The windows-x86_64 group has
     * no armaweave_media_host row, so pin returns null for that name on that host. Lookup stops at
     * the first match, so a duplicate platform and name pair would hide every later row.
     */
    public static final String[][] LIBRARIES = {
        {"linux-aarch64","armaweave_media","libarmaweave_media.so","48ff8b69c49b824420593239e024e5740ffa16a53b2083610074db4f07bca036"},
        {"linux-aarch64","armaweave_media_audio","libarmaweave_media_audio.so","d89382e48905282a1feba26ec9b6c1352ea0d037ef337e2ead79d6d6051ccc2d"},
        {"linux-aarch64","armaweave_media_host","libarmaweave_media_host.so","8b807a3a42e436437fd65abaaab89e83529f5bb3653f0c2f311bd3c31dedbe46"},
        {"linux-aarch64","armaweave_os","libarmaweave_os.so","681b6f071d9aef4a75e0ffa4e4f1d9a7c742a381638a76e126522688d56c27df"},
        {"linux-x86_64","armaweave_media","libarmaweave_media.so","77a34cef6513394f7e6cbcc9f3c2902cfade911bf983c69578edec3abb349fc5"},
        {"linux-x86_64","armaweave_media_audio","libarmaweave_media_audio.so","ab80ec2c2c4dc6bb8d3b14dd8bea13757065528f3d210ee3b0886b83cd545629"},
        {"linux-x86_64","armaweave_media_host","libarmaweave_media_host.so","ef78f4b246d39a12db58cf93e8322d8860ee1cb5fd47b1d08653ce60e17ddc85"},
        {"linux-x86_64","armaweave_os","libarmaweave_os.so","4e77865f0cac19e448674128bac92285e7218e7b0db8e71acd3d0136d732ff67"},
        {"macos-aarch64","armaweave_media","libarmaweave_media.dylib","a88af1527e1f3d9ad201aaf91799e8bff4922d29d7e6e4273b55bb749cf5b829"},
        {"macos-aarch64","armaweave_media_audio","libarmaweave_media_audio.dylib","b6fc4b1875cf1263c62b9f23a43678173627b7b6d74839f7b648b30c68dcc33d"},
        {"macos-aarch64","armaweave_media_host","libarmaweave_media_host.dylib","f5836689a4fcc7ca2d6d954076571fe04e0be332901925187409f656df950583"},
        {"macos-aarch64","armaweave_os","libarmaweave_os.dylib","4c9c00acae517b970c85627b71b4ae077e26d8d8b107d533299bbdbcf4314837"},
        {"macos-x86_64","armaweave_media","libarmaweave_media.dylib","dfe24f416639c14d5b5f4ab0ea6e23b1ddd343034fa53e6731154b5e2ab371ea"},
        {"macos-x86_64","armaweave_media_audio","libarmaweave_media_audio.dylib","b267a760106a7b091eb1aac92699012c4c7f630f95f7d148f615c2c1c19f1e68"},
        {"macos-x86_64","armaweave_media_host","libarmaweave_media_host.dylib","a10ac8eb1990f8406b71e431065404d432997ac791618bd78a5b0f0f92f502ee"},
        {"macos-x86_64","armaweave_os","libarmaweave_os.dylib","4e80bebdab4e484655762b96fe02b0f55e1f63f34ed6a1e20a76b1b3154eaa45"},
        {"windows-x86_64","armaweave_media","armaweave_media.dll","0713a49c7b284e246d0d554fca409f8f56908a42a873c1a8d1005e1f4f94f7da"},
        {"windows-x86_64","armaweave_media_audio","armaweave_media_audio.dll","f78f87759741452c25cf21ee917369eb78d2e85e3118644fbbfb6b0e20d86558"},
        {"windows-x86_64","armaweave_os","armaweave_os.dll","2b316cbfbbbf967caa6320d21e6949b90e3a16cae9851e4319d42691b55964e2"},
    };

    private NativePins() {
    }
}
