#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unzips the AARs that maven-dependency-plugin
# copied, puts their classes on the class path, makes R and the resource apk with Debian's aapt,
# and tells Robolectric where they are.
set -euo pipefail
t=target
mkdir -p $t/aars $t/classes $t/test-classes/com/android/tools $t/assets $t/generated-sources/r

unpack() { # $1: folder of .aar files, $2: where their classes go
	for aar in "$1"/*.aar; do
		[ -e "$aar" ] || continue
		d=$t/aars/$(basename "$aar" .aar)
		rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
		for jar in "$d"/classes.jar "$d"/libs/*.jar; do
			[ -e "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
		done
		echo "$d"
	done
}

res_args=() packages=()
for d in $(unpack $t/aars-main $t/classes); do
	[ -d "$d/res" ] && res_args+=(-S "$d/res")
	if [ -s "$d/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
unpack $t/aars-test $t/test-classes >/dev/null

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$t/assets
android_custom_package=com.m.vigoenbus
EOF
