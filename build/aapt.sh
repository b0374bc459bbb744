#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes; androidx.test ones in target/test-classes) and makes R and the resource
# apk with Debian's aapt from src/main/res and every AAR's res.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/aapt
res=() pkgs=()
for aar in $T/aars/*.aar; do
	d=${aar%.aar}
	if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
		rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
		# aapt v1 rejects <id name="x"/> in values
		[ -d "$d/res" ] && find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
		out=$T/classes; case "$(basename "$d")" in monitor-*|espresso-*) out=$T/test-classes ;; esac
		[ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d $out -x 'META-INF/*'
		for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d $out -x 'META-INF/*'; done
	fi
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		res+=(-S "$d/res")
		if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/aapt \
	${extra:+--extra-packages $extra} -F $T/app-resources.ap_
