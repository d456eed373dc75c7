package com.solrorel.vshow.modules.dynamic
