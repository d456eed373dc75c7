// Stand-in for the Baidu POI search SDK (com.baidu.mapapi.search): the small place list that the
// stand-in PoiSearch answers from, in place of Baidu's service. Places in Beijing (Sanlitun,
// Guomao, Wangfujing, parks) and Shanghai (Lujiazui, Xintiandi, People's Square, the Bund), with
// BD-09 coordinates and the categories a keyword may name ("约会" marks places suited to a date).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Holds a fixed, in-memory list of places whose matches method does the keyword test, in place of
 * the Baidu online POI service that the real SDK queries. Name, address and categories are joined
 * and lowercased with Locale.ROOT. The trimmed keyword is split on whitespace, and a place matches
 * only when each word is a substring of that text, so "咖啡 约会" finds the Starbucks entries. A blank
 * keyword splits to one empty word, which every place contains, so it matches every place.
 */
final class Places {

    private Places() {}

    static final class Place {
        final String name;
        final String address;
        final String city;
        final String categories;
        final LatLng location;

        Place(String name, String address, String city, String categories, double latitude, double longitude) {
            this.name = name;
            this.address = address;
            this.city = city;
            this.categories = categories;
            this.location = new LatLng(latitude, longitude);
        }

        /** True when every word of the keyword is in the name, address or categories. */
        boolean matches(String keyword) {
            String text = (name + " " + address + " " + categories).toLowerCase(Locale.ROOT);
            for (String word : keyword.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!text.contains(word)) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final String BJ = "北京市";
    private static final String SH = "上海市";

    static final List<Place> ALL = Arrays.asList(
            // Beijing, Sanlitun
            new Place("三里屯太古里南区", "北京市朝阳区三里屯路19号", BJ, "商场 购物 美食 约会", 39.938016, 116.461043),
            new Place("三里屯太古里北区", "北京市朝阳区三里屯路11号", BJ, "商场 购物 约会", 39.940521, 116.461612),
            new Place("星巴克(三里屯太古里店)", "北京市朝阳区三里屯路19号太古里南区N1-22", BJ, "咖啡厅 咖啡 约会", 39.937214, 116.460107),
            new Place("那里花园", "北京市朝阳区三里屯北路81号", BJ, "餐厅 西餐 酒吧 约会", 39.939110, 116.462738),
            new Place("三里屯酒吧街", "北京市朝阳区三里屯北路", BJ, "酒吧 夜生活 约会", 39.941236, 116.461245),
            new Place("三里屯影城", "北京市朝阳区三里屯路19号院3号楼", BJ, "电影院 电影 约会", 39.937785, 116.459931),
            new Place("瑜舍酒店", "北京市朝阳区三里屯路11号院1号楼", BJ, "酒店 住宿", 39.939917, 116.462043),
            new Place("工人体育场", "北京市朝阳区工人体育场北路", BJ, "体育场馆 运动", 39.936134, 116.453826),
            // Beijing, Guomao
            new Place("国贸商城", "北京市朝阳区建国门外大街1号", BJ, "商场 购物 美食 约会", 39.915507, 116.466512),
            new Place("星巴克(国贸商城店)", "北京市朝阳区建国门外大街1号国贸商城B1", BJ, "咖啡厅 咖啡 约会", 39.915132, 116.467035),
            new Place("国贸影城", "北京市朝阳区建国门外大街1号国贸商城北区", BJ, "电影院 电影 约会", 39.916033, 116.466021),
            new Place("国贸大酒店", "北京市朝阳区建国门外大街1号", BJ, "酒店 住宿 餐厅", 39.915806, 116.467812),
            new Place("银泰中心", "北京市朝阳区建国门外大街2号", BJ, "商场 购物 写字楼", 39.914125, 116.465934),
            new Place("中信大厦", "北京市朝阳区光华路10号", BJ, "写字楼 地标", 39.915321, 116.473715),
            // Beijing, Wangfujing
            new Place("王府井步行街", "北京市东城区王府井大街", BJ, "购物 景点 美食 约会", 39.915317, 116.417509),
            new Place("北京apm", "北京市东城区王府井大街138号", BJ, "商场 购物 约会", 39.916824, 116.417833),
            new Place("王府中环", "北京市东城区王府井大街269号", BJ, "商场 购物", 39.918612, 116.418516),
            new Place("全聚德(王府井店)", "北京市东城区帅府园胡同9号", BJ, "餐厅 中餐 烤鸭 约会", 39.917018, 116.419534),
            new Place("王府井天主堂", "北京市东城区王府井大街74号", BJ, "景点 教堂", 39.918637, 116.417623),
            new Place("北京市百货大楼", "北京市东城区王府井大街255号", BJ, "商场 购物", 39.914306, 116.417711),
            // Beijing, parks
            new Place("朝阳公园", "北京市朝阳区朝阳公园南路1号", BJ, "公园 散步 约会", 39.946218, 116.485527),
            new Place("日坛公园", "北京市朝阳区日坛北路6号", BJ, "公园 散步 约会", 39.920912, 116.450934),
            new Place("景山公园", "北京市西城区景山西街44号", BJ, "公园 景点", 39.930413, 116.403016),
            new Place("北海公园", "北京市西城区文津街1号", BJ, "公园 景点 划船 约会", 39.931527, 116.395735),
            // Shanghai, Lujiazui
            new Place("东方明珠广播电视塔", "上海市浦东新区世纪大道1号", SH, "景点 地标 约会", 31.245521, 121.506634),
            new Place("上海中心大厦", "上海市浦东新区银城中路501号", SH, "景点 地标 观光", 31.240305, 121.512318),
            new Place("国金中心商场", "上海市浦东新区世纪大道8号", SH, "商场 购物 美食 约会", 31.241822, 121.508113),
            new Place("星巴克(国金中心店)", "上海市浦东新区世纪大道8号国金中心LG2", SH, "咖啡厅 咖啡 约会", 31.242013, 121.508536),
            new Place("正大广场", "上海市浦东新区陆家嘴西路168号", SH, "商场 购物 电影院", 31.243017, 121.503122),
            new Place("上海海洋水族馆", "上海市浦东新区陆家嘴环路1388号", SH, "景点 水族馆 约会", 31.246134, 121.505215),
            new Place("陆家嘴滨江大道", "上海市浦东新区滨江大道", SH, "公园 散步 夜景 约会", 31.243216, 121.501037),
            new Place("陆家嘴中心绿地", "上海市浦东新区陆家嘴环路", SH, "公园 散步 约会", 31.242538, 121.507612),
            // Shanghai, Xintiandi
            new Place("上海新天地", "上海市黄浦区太仓路181弄", SH, "商场 餐厅 酒吧 约会", 31.223216, 121.481435),
            new Place("新天地时尚购物中心", "上海市黄浦区马当路245号", SH, "商场 购物", 31.220521, 121.481512),
            new Place("星巴克(新天地店)", "上海市黄浦区太仓路181弄新天地北里", SH, "咖啡厅 咖啡 约会", 31.222815, 121.481936),
            new Place("新天地影城", "上海市黄浦区马当路388号", SH, "电影院 电影 约会", 31.220934, 121.482613),
            new Place("太平桥公园", "上海市黄浦区太仓路", SH, "公园 散步 约会", 31.221917, 121.483824),
            // Shanghai, People's Square and the Bund
            new Place("南京路步行街", "上海市黄浦区南京东路", SH, "购物 景点 美食 约会", 31.241238, 121.483812),
            new Place("人民公园", "上海市黄浦区南京西路231号", SH, "公园 散步 约会", 31.237615, 121.477836),
            new Place("上海博物馆", "上海市黄浦区人民大道201号", SH, "博物馆 景点", 31.234512, 121.482318),
            new Place("外滩", "上海市黄浦区中山东一路", SH, "景点 夜景 散步 约会", 31.244421, 121.496835)
    );
}
