package com.solrorel.vshow.modules.party

import com.google.gson.reflect.TypeToken
import com.solrorel.vshow.model.City
import java.util.ArrayList

// 城市转化类
internal class CityListType : TypeToken<ArrayList<City>>() {}
