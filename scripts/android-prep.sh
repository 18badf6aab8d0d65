#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after maven-dependency-plugin
# copied the AARs to target/aar-main and target/aar-test.
#  1. unzips each AAR; its classes.jar (+ libs/*.jar) go into target/classes (main AARs)
#     or target/test-classes (test AARs), so kotlinc and surefire see them with no extra class path;
#     META-INF/*.kotlin_module files get the AAR's name as prefix so that none overwrites another.
#  2. aapt (v1, Debian) compiles src/main/res + every AAR's res against Debian's framework-res into
#     target/resources.ap_ (loaded by Robolectric via src/test/resources/com/android/tools/test_config.properties)
#     and R.java for app.tvinfo.agent and every AAR package with resources; javac puts R*.class in target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes/META-INF" "$T/test-classes/META-INF" "$T/generated-sources/r"
res=() pkgs=()
for kind in main test; do
  dest=$T/classes; [ "$kind" = test ] && dest=$T/test-classes
  for aar in "$T/aar-$kind"/*.aar; do
    [ -f "$aar" ] || continue
    n=$(basename "$aar" .aar) x=$T/aar-x/$n
    unzip -q -o "$aar" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -q -o "$j" -d "$dest"
      for m in $(unzip -Z1 "$j" | grep '^META-INF/.*\.kotlin_module$' || true); do
        mv "$dest/$m" "$dest/META-INF/$n-$(basename "$m")"
      done
    done
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # aapt v1 + API 29 framework-res: write <id name=x/> the old way; drop android:lStar (API 31).
      find "$x/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' \
        -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
      res+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" -I "$FW" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"
