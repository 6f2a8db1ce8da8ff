package com.ab.autoresizer.fragments
