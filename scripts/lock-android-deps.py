#!/usr/bin/env python3
"""Flatten the androidx/AAR dependency graph into explicit Maven dependencies.

Why: Google's POMs (a) declare AAR dependencies without <type>aar</type> (Maven then asks for a
.jar that does not exist) and (b) use hard ranges like [1.7.6,1.7.6] that Maven's nearest-wins
mediation cannot reconcile.  This script walks the POMs itself with Gradle-like semantics
(highest requested version wins, compile+runtime scopes followed), reads each artifact's real
<packaging>, and rewrites the block between the LOCK markers in pom.xml with one explicit
<dependency> per artifact (correct type, exclusions *:*).  Artifacts outside the androidx/AAR
world (kotlinx, guava, jspecify, ...) are emitted WITHOUT exclusions so Maven resolves them
normally.  POMs are fetched with Maven itself (dependency:get), nothing else touches the network.

Usage: python3 scripts/lock-android-deps.py   (reads android-deps.txt, rewrites pom.xml)
"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
M2 = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"
# declared directly in pom.xml (or provided by it): never emitted
SKIP = re.compile(r"^org\.jetbrains\.kotlin:kotlin-(stdlib.*|test.*|reflect)$")

def vkey(v):
    parts = re.split(r"[.\-]", v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), ""))
        else:
            m = re.match(r"(alpha|beta|rc)(\d*)", p.lower())
            if m:
                out.append((0, {"alpha": 0, "beta": 1, "rc": 2}[m.group(1)] * 1000 + int(m.group(2) or 0), ""))
            else:
                out.append((1, 0, p))
    return out + [(1.5, 0, "")]  # release > qualified

def clean_version(spec):
    spec = spec.strip()
    if spec[:1] in "[(":
        lo = spec[1:-1].split(",")[0].strip()
        return lo
    return spec

def pom_path(g, a, v):
    return os.path.join(M2, g.replace(".", "/"), a, v, f"{a}-{v}.pom")

class Missing(Exception):
    pass

def fetch(gavs):
    gavs = [k for k in set(gavs) if not os.path.exists(pom_path(*k))]
    if len(gavs) > 1:  # one Maven run for the batch; on failure fall back to one run per POM
        tmp = os.path.join(ROOT, "target", "lock-fetch")
        os.makedirs(tmp, exist_ok=True)
        deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                       "<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                       "</exclusion></exclusions></dependency>" for g, a, v in gavs)
        open(os.path.join(tmp, "pom.xml"), "w").write(
            '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            '<groupId>lock</groupId><artifactId>fetch</artifactId><version>0</version><packaging>pom</packaging>'
            f'<dependencies>{deps}</dependencies></project>')
        subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(tmp, "pom.xml"),
                        "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"],
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    for g, a, v in gavs:
        if os.path.exists(pom_path(g, a, v)):
            continue
        r = subprocess.run(["mvn", "-B", "-q", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get",
                            f"-Dartifact={g}:{a}:{v}:pom", "-Dtransitive=false"],
                           stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
        if r.returncode != 0:
            sys.exit(f"cannot fetch POM {g}:{a}:{v}\n{r.stdout[-2000:]}")

def t(el, name):
    x = el.find(NS + name)
    return x.text.strip() if x is not None and x.text else None

_cache = {}
def read_pom(g, a, v):
    k = (g, a, v)
    if k in _cache:
        return _cache[k]
    if not os.path.exists(pom_path(g, a, v)):
        raise Missing(k)
    root = ET.parse(pom_path(g, a, v)).getroot()
    packaging = t(root, "packaging") or "jar"
    deps = []
    ds = root.find(NS + "dependencies")
    for d in (ds if ds is not None else []):
        scope = t(d, "scope") or "compile"
        if scope not in ("compile", "runtime") or t(d, "optional") == "true":
            continue
        excl = set()
        ex = d.find(NS + "exclusions")
        for e in (ex if ex is not None else []):
            excl.add(f"{t(e, 'groupId')}:{t(e, 'artifactId')}")
        if t(d, "version") is None:
            print("no version:", g, a, v, t(d, "artifactId")); continue
        deps.append((t(d, "groupId"), t(d, "artifactId"), clean_version(t(d, "version")), frozenset(excl)))
    # Gradle publishes its version constraints (e.g. "all of androidx.collection at 1.4.4") as
    # <dependencyManagement>; honour them for artifacts that are in the graph anyway.
    cons = []
    dm = root.find(NS + "dependencyManagement")
    dmd = dm.find(NS + "dependencies") if dm is not None else None
    for d in (dmd if dmd is not None else []):
        if t(d, "version"):
            cons.append((f"{t(d, 'groupId')}:{t(d, 'artifactId')}", clean_version(t(d, "version"))))
    _cache[k] = (packaging, deps, cons)
    return _cache[k]

def walked(g, packaging):
    return g.startswith("androidx.") or g.startswith("com.google.android") or packaging == "aar"

def excluded(ga, excl):
    g, a = ga.split(":")
    return ga in excl or f"{g}:*" in excl or "*:*" in excl

def closure(roots, sel):
    """roots: list of (ga). returns set of reachable ga with current selection; updates sel."""
    seen = {}  # ga -> exclusion set (intersection over paths)
    stack = [(ga, frozenset()) for ga in roots]
    changed = False
    missing = []
    constraints = []
    while stack:
        ga, excl = stack.pop()
        if ga in seen and seen[ga] <= excl:
            continue
        seen[ga] = excl if ga not in seen else (seen[ga] & excl)
        g, a = ga.split(":")
        try:
            packaging, deps, cons = read_pom(g, a, sel[ga])
            constraints.extend(cons)
        except Missing as m:
            missing.append(m.args[0])
            del seen[ga]
            continue
        if not walked(g, packaging):
            continue
        for dg, da, dv, dex in deps:
            dga = f"{dg}:{da}"
            if excluded(dga, seen[ga]) or SKIP.match(dga) or dga in SKIP_DIRECT:
                continue
            if dga not in sel or vkey(dv) > vkey(sel[dga]):
                sel[dga] = dv
                changed = True
            stack.append((dga, seen[ga] | dex))
    if missing:
        fetch(missing)
        changed = True
    return set(seen), changed, [(cga, cv) for cga, cv in constraints if cga in seen]

def direct_deps():
    """groupId:artifactId declared in pom.xml outside the LOCK block: never emitted."""
    pom = open(os.path.join(ROOT, "pom.xml")).read()
    pom = re.sub(r"<!-- BEGIN LOCK.*?<!-- END LOCK -->", "", pom, flags=re.S)
    pom = re.sub(r"<dependencyManagement>.*?</dependencyManagement>", "", pom, flags=re.S)
    return {f"{g}:{a}" for g, a in re.findall(
        r"<dependency>\s*<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>", pom)}

def main():
    global SKIP_DIRECT
    SKIP_DIRECT = direct_deps()
    roots = {"compile": [], "test": []}
    sel = {}
    for line in open(os.path.join(ROOT, "android-deps.txt")):
        line = line.split("#")[0].strip()
        if not line:
            continue
        scope, coord = line.split()
        g, a, v = coord.split(":")
        roots[scope].append(f"{g}:{a}")
        sel[f"{g}:{a}"] = v
    while True:  # fixpoint: highest version wins, monotone
        c1, ch1, _ = closure(roots["compile"], sel)
        c2, ch2, cons = closure(roots["compile"] + roots["test"], sel)
        if ch1 or ch2:
            continue
        # stable: now apply the constraints published by the selected versions
        bumped = False
        for cga, cv in cons:
            if vkey(cv) > vkey(sel[cga]):
                sel[cga] = cv
                bumped = True
        if not bumped:
            break
    lines = []
    for ga in sorted(c2):
        g, a = ga.split(":")
        v = sel[ga]
        packaging = read_pom(g, a, v)[0]
        if packaging == "pom":
            continue
        typ = "aar" if packaging == "aar" else "jar"
        scope = "" if ga in c1 else "<scope>test</scope>"
        typ_el = "<type>aar</type>" if typ == "aar" else ""
        excl = ("<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
                if walked(g, packaging) else "")
        lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ_el}{scope}{excl}</dependency>")
    pom = open(os.path.join(ROOT, "pom.xml")).read()
    begin, end = "<!-- BEGIN LOCK (scripts/lock-android-deps.py) -->", "<!-- END LOCK -->"
    i, j = pom.index(begin) + len(begin), pom.index(end)
    pom = pom[:i] + "\n" + "\n".join(lines) + "\n    " + pom[j:]
    open(os.path.join(ROOT, "pom.xml"), "w").write(pom)
    print(f"{len(lines)} dependencies locked ({len(c1)} compile-reachable)")

main()
