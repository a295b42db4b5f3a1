#!/usr/bin/env bash
# Prepares Android library (AAR) classes and resources for a plain-Maven / Robolectric build.
#
#   android-res.sh <basedir> <builddir> <framework-res.apk>
#
# Inputs (written earlier by maven-dependency-plugin:build-classpath, ':'-separated, in Maven's
# resolution order):  <builddir>/android/aars-runtime.txt   AARs of scopes compile+runtime
#                     <builddir>/android/aars-test.txt      AARs of all scopes (adds test-only ones)
# Needs: bash, unzip, aapt (Debian aapt, v1), GNU sed/grep/awk.
# Outputs:
#   <builddir>/classes/...                 classes.jar (+ libs/*.jar) of every compile/runtime AAR, unzipped
#   <builddir>/test-classes/...            the same for test-only AARs (androidx.test:monitor, ...)
#   <builddir>/generated-sources/r/...     R.java for the app package and every AAR package (one id space)
#   <builddir>/android/resources.ap_       resource APK (resources.arsc + compiled res + manifest)
set -euo pipefail

base=$1
build=$2
framework=$3

work="$build/android"
aars="$work/aar"
gen="$build/generated-sources/r"
manifest="$base/src/main/AndroidManifest.xml"

command -v aapt >/dev/null || { echo "android-res.sh: 'aapt' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res.sh: 'unzip' not found (apt-get install unzip)" >&2; exit 1; }
[ -f "$framework" ] || { echo "android-res.sh: $framework not found (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$build/classes" "$build/test-classes"

read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t main_aars < <(read_list "$work/aars-runtime.txt")
mapfile -t all_aars < <(read_list "$work/aars-test.txt")

app_pkg=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)

res_args=()
extra_pkgs=()
i=0

# unpack <aar> <classes-output-dir> <use-resources:yes|no>
unpack() {
  local aar=$1 out=$2 use_res=$3 dir pkg jar
  i=$((i + 1))
  dir="$aars/$(printf '%03d' "$i")-$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qq -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$out"; fi
  done
  [ "$use_res" = yes ] || return 0
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2-only syntax that aapt v1 rejects, rewritten to the aapt v1 equivalent:
    #   <id name="x"/>                          -> <item type="id" name="x"/>
    #   <attr format="..." name="android:foo"/>  -> <attr name="android:foo"/>  (reference, not a redefinition)
    #   <dimen name="x">30%</dimen>              -> <item name="x" type="dimen" format="fraction">30%</item>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]+)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  # Library code references <its package>.R; generate it if the library has any R symbols.
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then
    case ":$(IFS=:; echo "${extra_pkgs[*]-}"):" in *":$pkg:"*) ;; *) extra_pkgs+=("$pkg") ;; esac
  fi
}

for aar in "${main_aars[@]}"; do
  unpack "$aar" "$build/classes" yes
done
for aar in "${all_aars[@]}"; do
  case " ${main_aars[*]} " in *" $aar "*) continue ;; esac
  unpack "$aar" "$build/test-classes" no
done

# aapt v1 cannot resolve a forward "@id/x" to an "@+id/x" that appears later (aapt2 can):
# declare every id up front - ids listed in the AARs' R.txt plus every "@+id/" in any res XML.
ids_dir="$work/ids/values"
mkdir -p "$ids_dir"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  {
    cat "$aars"/*/R.txt 2>/dev/null | awk '$2 == "id" { print $3 }'
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' --include='*.xml' "$base/src/main/res" "$aars"/*/res 2>/dev/null | sed 's#@+id/##'
  } | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$ids_dir/ids.xml"
res_args+=(-S "$work/ids")

rm -f "$build/classes/META-INF/MANIFEST.MF" "$build/test-classes/META-INF/MANIFEST.MF"

asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")

app_res=()
[ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")

extra=$(IFS=:; echo "${extra_pkgs[*]-}")

echo "android-res.sh: ${#main_aars[@]} runtime AARs, ${#extra_pkgs[@]} library R packages, $((${#res_args[@]} / 2)) res dirs"
# framework-res.apk is API 29: resource dirs qualified -v30 and up may use newer framework
# attributes/colors (android:lStar, @android:color/system_*), so aapt skips them.
{
  aapt package -f -m --auto-add-overlay --max-res-version 29 \
    -M "$manifest" \
    ${app_res[@]+"${app_res[@]}"} ${res_args[@]+"${res_args[@]}"} ${asset_args[@]+"${asset_args[@]}"} \
    -I "$framework" \
    -J "$gen" ${extra:+--extra-packages "$extra"} \
    -F "$work/resources.ap_"
} 2>&1 | { grep -v '^max res [0-9]*, skipping' || true; }
