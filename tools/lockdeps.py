#!/usr/bin/env python3
"""Writes dependencies.lock.xml, the parent POM that holds the app's complete, flat dependency list, resolved from
dependencies.txt the way Gradle would: Gradle module metadata (.module) where published, the Android variant,
the highest requested version wins, constraints and platforms (BOMs) honoured.

Why: Maven cannot resolve androidx/Google Android libraries itself. Their POMs name -android AARs without
<type>aar</type> (Maven then asks for a .jar that does not exist), pin exact versions ([1.9.4]) that Maven
cannot reconcile, and Maven's nearest-wins would pick old versions. So every artifact is listed with its
version and type, each with a wildcard exclusion: Maven resolves nothing transitively.

usage: python3 tools/lockdeps.py        (after editing dependencies.txt; commit both files)
dependencies.txt lines: group:artifact:version [test]   (a trailing ! pins that exact version)
Only Python's standard library; reads Maven Central (cached under target/lockdeps-cache).
"""
import json, os, re, sys, urllib.error, urllib.request, xml.etree.ElementTree as ET

REPO = "https://repo.maven.apache.org/maven2"
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
CACHE = os.path.join(ROOT, "target", "lockdeps-cache")
IGNORE = {"org.jetbrains.kotlin:kotlin-stdlib-common", "org.jetbrains.kotlin:kotlin-test-common",
          "org.jetbrains.kotlin:kotlin-test-annotations-common"}
PRE = {"dev": 0, "snapshot": 0, "alpha": 1, "a": 1, "beta": 2, "b": 2, "m": 3, "milestone": 3, "rc": 4, "cr": 4}


def fetch(path):
    f = os.path.join(CACHE, path.replace("/", "_"))
    if not os.path.exists(f):
        os.makedirs(CACHE, exist_ok=True)
        try:
            data = urllib.request.urlopen(f"{REPO}/{path}", timeout=60).read()
        except urllib.error.HTTPError as e:
            if e.code != 404: raise
            data = b"404"
        open(f, "wb").write(data)
    data = open(f, "rb").read()
    return None if data == b"404" else data


def vkey(v):
    """Sort key: 1.10 > 1.9 > 1.9-rc01 > 1.9-beta02 > 1.9-alpha01."""
    key = []
    for t in re.findall(r"\d+|[a-zA-Z]+", v):
        key.append((3, int(t)) if t.isdigit() else (1 + (t.lower() not in PRE), PRE.get(t.lower(), 9)))
    return key + [(2, 0)]


def path(g, a, v, ext):
    return f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"


def read_pom(g, a, v, depth=0):
    """-> (dependencies, packaging, dependencyManagement) of a POM, or None."""
    data = fetch(path(g, a, v, "pom"))
    if data is None: return None
    root = ET.fromstring(re.sub(rb'xmlns="[^"]+"', b"", data))
    props = {"project.version": v, "project.groupId": g, "pom.version": v}
    props.update({p.tag: (p.text or "").strip() for p in root.findall("properties/*")})
    sub = lambda t: re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), t or "")
    mgmt, parent = {}, root.find("parent")
    if parent is not None and depth < 5:
        pr = read_pom(*[parent.findtext(x) for x in ("groupId", "artifactId", "version")], depth + 1)
        if pr: mgmt.update(pr[2])
    for d in root.findall("dependencyManagement/dependencies/dependency"):
        mgmt[sub(d.findtext("groupId")) + ":" + sub(d.findtext("artifactId"))] = sub(d.findtext("version"))
    deps = []
    for d in root.findall("dependencies/dependency"):
        if (d.findtext("scope") or "compile") not in ("compile", "runtime") or d.findtext("optional") == "true":
            continue
        dg, da = sub(d.findtext("groupId")), sub(d.findtext("artifactId"))
        dv = sub(d.findtext("version")) or mgmt.get(f"{dg}:{da}")
        if dv: deps.append((dg, da, dv.strip("[]()").split(",")[0]))
    return deps, root.findtext("packaging") or "jar", mgmt


def platform_versions(g, a, v):
    data = fetch(path(g, a, v, "module"))
    if data is None:
        p = read_pom(g, a, v)
        return p[2] if p else {}
    return {f'{c["group"]}:{c["module"]}': ver(c) for x in json.loads(data)["variants"]
            for c in x.get("dependencyConstraints", []) if ver(c)}


def ver(d):
    v = d.get("version", {})
    return v.get("strictly") or v.get("requires") or v.get("prefers")


def component(g, a, v):
    """-> (group, artifact, version, file names, dependencies, constraints) of the Android runtime variant."""
    data = fetch(path(g, a, v, "module"))
    if data is None:
        p = read_pom(g, a, v)
        if p is None: return None
        return g, a, v, [f"{a}-{v}.{'aar' if p[1] == 'aar' else 'jar'}"], p[0], []
    variants = [x for x in json.loads(data)["variants"] if x.get("attributes", {}).get("org.gradle.usage") == "java-runtime"
                and x["attributes"].get("org.gradle.category", "library") == "library"]
    if not variants: return g, a, v, [], [], []

    def score(x):  # the Android variant; for plain JVM libraries (guava) the standard-JVM one
        at = x["attributes"]
        pt, env = at.get("org.jetbrains.kotlin.platform.type"), at.get("org.gradle.jvm.environment")
        return (pt == "androidJvm" or at.get("org.gradle.libraryelements") == "aar",
                at.get("com.android.build.api.attributes.BuildTypeAttr") == "release",
                pt is not None and env == "android", env != "android")
    x = max(variants, key=score)
    if "available-at" in x:
        t = x["available-at"]
        return component(t["group"], t["module"], t["version"])
    is_platform = lambda d: d.get("attributes", {}).get("org.gradle.category") == "platform"
    bom = {}
    for d in x.get("dependencies", []):
        if is_platform(d) and ver(d): bom.update(platform_versions(d["group"], d["module"], ver(d)))
    deps = [(d["group"], d["module"], ver(d) or bom.get(f'{d["group"]}:{d["module"]}'))
            for d in x.get("dependencies", []) if not is_platform(d)]
    cons = [(c["group"], c["module"], ver(c)) for c in x.get("dependencyConstraints", []) if ver(c)]
    return g, a, v, [f.get("url", f["name"]) for f in x.get("files", [])], [d for d in deps if d[2]], cons


def lookup(g, a, v):  # Central lacks some KMP root modules whose -android module it has
    return component(g, a, v) or component(g, a + "-android", v)


def resolve(roots):
    strict = {f"{g}:{a}" for g, a, v in roots if v.endswith("!")}
    roots = [(g, a, v.rstrip("!")) for g, a, v in roots]
    sel, skipped = {f"{g}:{a}": v for g, a, v in roots}, {}
    while True:
        seen, queue, nodes, missing, changed = set(), [(g, a) for g, a, _ in roots], {}, [], False

        def want(k, v, why):
            nonlocal changed
            if k in IGNORE or k in strict: return
            if k not in sel or vkey(v) > vkey(sel[k]):
                if k in sel and lookup(*k.split(":"), v) is None:
                    skipped[k] = f"{why} {k}:{v}"
                    return
                sel[k], changed = v, True
        while queue:
            g, a = queue.pop()
            k = f"{g}:{a}"
            if k in seen or k in IGNORE: continue
            seen.add(k)
            r = lookup(g, a, sel[k])
            if r is None:
                missing.append(f"{k}:{sel[k]}")
                continue
            nodes[k] = r
            for dg, da, dv in r[4]:
                want(f"{dg}:{da}", dv, "dependency")
                queue.append((dg, da))
        for r in list(nodes.values()):
            for cg, ca, cv in r[5]:
                if f"{cg}:{ca}" in seen: want(f"{cg}:{ca}", cv, "constraint")
        if not changed:
            if missing: sys.exit("not on Maven Central: " + ", ".join(missing))
            for k, why in skipped.items():
                if vkey(why.rsplit(":", 1)[1]) > vkey(sel[k]):
                    print(f"warning: kept {k}:{sel[k]}; the {why} is not on Maven Central", file=sys.stderr)
            out = {}
            for g, a, v, files, _, _ in nodes.values():
                for f in files:
                    ext = f.rsplit(".", 1)[-1]
                    if f == f"{a}-{v}.{ext}": out[f"{g}:{a}"] = (g, a, v, ext)
            return out


HEADER = """<?xml version="1.0" encoding="UTF-8"?>
<!-- Written by "python3 tools/lockdeps.py" from dependencies.txt: do not edit. The parent of pom.xml. -->
<project xmlns="http://maven.apache.org/POM/4.0.0" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
         xsi:schemaLocation="http://maven.apache.org/POM/4.0.0 https://maven.apache.org/xsd/maven-4.0.0.xsd">
  <modelVersion>4.0.0</modelVersion>
  <groupId>com.melrorio</groupId>
  <artifactId>melrorio-carrier-dependencies</artifactId>
  <version>1</version>
  <packaging>pom</packaging>
  <dependencies>
"""


def main():
    roots = {"main": [], "test": []}
    for line in open(os.path.join(ROOT, "dependencies.txt")):
        words = line.split("#")[0].split()
        if words:
            roots["test" if words[1:] == ["test"] else "main"].append(tuple(words[0].split(":")))
    main_deps = resolve(roots["main"])
    all_deps = resolve(roots["main"] + roots["test"])
    lines = []
    for k, (g, a, v, ext) in sorted(all_deps.items()):
        typ = "<type>aar</type>" if ext == "aar" else ""
        scope = "" if k in main_deps else "<scope>test</scope>"
        lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}{scope}"
                     "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    with open(os.path.join(ROOT, "dependencies.lock.xml"), "w") as f:
        f.write(HEADER + "\n".join(lines) + "\n  </dependencies>\n</project>\n")
    print(f"dependencies.lock.xml: {len(lines)} dependencies "
          f"({sum(d[3] == 'aar' for d in all_deps.values())} AARs, {len(all_deps) - len(main_deps)} test-only)")


main()
