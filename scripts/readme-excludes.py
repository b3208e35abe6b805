#!/usr/bin/env python3
"""Rewrites README.md's list of files left out of the build from pom.xml's compiler excludes."""
import re
pom = open('pom.xml').read()
rows = re.findall(r'<exclude>(.*?)</exclude> <!-- (.*?) -->', pom)
body = '\n'.join(f'- `{f}`: {why}' for f, why in rows) or '- none'
readme = open('README.md').read()
readme = re.sub(r'(<!-- excludes -->)\n.*?(<!-- /excludes -->)', lambda m: m.group(1) + '\n' + body + '\n' + m.group(2),
                readme, flags=re.S)
open('README.md', 'w').write(readme)
