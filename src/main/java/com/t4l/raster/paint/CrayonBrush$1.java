package com.t4l.raster.paint;
