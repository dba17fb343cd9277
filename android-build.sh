#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources), as Android's own build would do it: unpacks the
# AARs that maven-dependency-plugin copied and puts their classes on the class path (target/classes),
# compiles the resources with Debian's aapt into R and the resource apk that Robolectric reads
# (through com/android/tools/test_config.properties), and writes BuildConfig.
# Arguments: the build directory, CHANNEL_ID, REFERRAL_CODE.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
generated=$target/generated-sources/android
mkdir -p "$target/classes" "$generated/com/cocos/game" "$target/test-classes/com/android/tools"

cd "$target/aar"
for aar in *.aar; do
    lib=${aar%.aar}
    rm -rf "$lib" && mkdir "$lib"
    (cd "$lib" && jar xf "../$aar")
    if [ -f "$lib/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$target/aar/$lib/classes.jar")
    fi
done

# Libraries whose code reads its own R: their resources are compiled beside ours.
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S work-runtime/res -S startup-runtime/res -S play-services-basement/res \
    --extra-packages androidx.work:androidx.startup:com.google.android.gms.common \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$generated" -F "$target/resources.apk"

cat > "$generated/com/cocos/game/BuildConfig.java" <<JAVA
package com.cocos.game;

public final class BuildConfig {
    public static final String CHANNEL_ID = "$2";
    public static final String REFERRAL_CODE = "$3";
}
JAVA

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.gp.sa777
PROPS
