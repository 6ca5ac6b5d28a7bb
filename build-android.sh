#!/usr/bin/env bash
# Run by Maven in generate-sources: does what the Android Gradle plugin would do for Robolectric.
# It fetches Capacitor from npm, unpacks the AARs that Maven copied into target/aar, links all
# resources with Debian's aapt2 into one APK, generates the libraries' R classes and writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/res" "$out/assets" target/classes/com/android/tools target/generated-sources/r

# Library classes go where javac and surefire look; resources are compiled one zip per AAR.
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
	name=$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$out/$name"
	[ -f "$out/$name/classes.jar" ] && unzip -qo "$out/$name/classes.jar" -d target/classes
	for jar in "$out/$name"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes; done
	packages+=:$(grep -o 'package="[^"]*"' "$out/$name/AndroidManifest.xml" | cut -d'"' -f2)
	[ -d "$out/$name/res" ] && aapt2 compile --dir "$out/$name/res" -o "$out/res/$name.zip"
done
# The zips are linked as overlays in name order, so Capacitor's and then the app's come last and win.
aapt2 compile --dir "$cap/res" -o "$out/res/zz-capacitor.zip"
aapt2 compile --dir src/main/res -o "$out/res/zzz-app.zip"

# The committed R classes keep their ids: they are given to aapt2 as stable ids.
awk '/static final class/ { type = $5 }
	type != "styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
		name = $4; if (type == "style") gsub("_", ".", name); sub(";", "", $6)
		printf "com.fenvetor.tvplayer:%s/%s = 0x%x\n", type, name, $6 }' \
	src/main/java/com/fenvetor/tvplayer/R.java src/main/java/androidx/*/R.java | sort -u > "$out/stable-ids.txt"

aapt2 compile --dir stubs/android-lstar/res -o "$out/lstar.zip"
aapt2 link --manifest stubs/android-lstar/AndroidManifest.xml -o "$out/lstar.apk" "$out/lstar.zip"
aapt2 link -o "$out/resources.apk" -I "$framework" -I "$out/lstar.apk" --manifest src/main/AndroidManifest.xml \
	--auto-add-overlay --non-final-ids --stable-ids "$out/stable-ids.txt" --extra-packages "$packages" \
	--java target/generated-sources/r $(printf -- '-R %s ' "$out"/res/*.zip)
# These three R classes are committed under src/main/java.
rm target/generated-sources/r/com/fenvetor/tvplayer/R.java \
	target/generated-sources/r/androidx/coordinatorlayout/R.java target/generated-sources/r/androidx/recyclerview/R.java

cp -r "$cap/assets/." src/main/assets/. "$out/assets/"
cat > target/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.apk
android_merged_assets=$PWD/$out/assets
android_custom_package=com.fenvetor.tvplayer
EOF
