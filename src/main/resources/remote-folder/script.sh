# Lookup that RemoteFolder runs over exec for one terminal. The shell of that terminal, and each
# program started in it, carries LC_KEEL_SESSION=KEELSESSIONID (the session id). Prints
# "KEEL-FOLDER:<folder>" of such a process that started none of the others (the program in
# front), then "KEEL-NOTE:other" when a program started there belongs to another user; or
# "KEEL-FOLDER-NONE" when no such process is found. No single quote may appear here: the
# script runs quoted, under sh -c.
ids=""
for d in /proc/[0-9]*; do
    { tr "\000" "\n" < "$d/environ"; } 2>/dev/null | grep -qxF "LC_KEEL_SESSION=KEELSESSIONID" && ids="$ids ${d#/proc/}"
done
[ -n "$ids" ] || { echo KEEL-FOLDER-NONE; exit 0; }
parent() { sed -n "s/^PPid:[[:space:]]*//p" "/proc/$1/status" 2>/dev/null; }
front=""
for p in $ids; do
    starter=""
    for q in $ids; do [ "$(parent "$q")" = "$p" ] && starter=1; done
    [ -n "$starter" ] || front=$p
done
note=""
for d in /proc/[0-9]*; do
    [ -r "$d/environ" ] && continue
    case " $ids " in *" $(parent "${d#/proc/}") "*) note=other ;; esac
done
dir=$(readlink "/proc/$front/cwd" 2>/dev/null)
[ -n "$dir" ] || { echo KEEL-FOLDER-NONE; exit 0; }
echo "KEEL-FOLDER:$dir"
[ -z "$note" ] || echo "KEEL-NOTE:$note"
