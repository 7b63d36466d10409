// Stand-in for the host platform's STConverter: converts Simplified Chinese text to Traditional, character by character.
package kd.bos.lang;

public class STConverter {
    // Pairs of common characters (schedule and plan wording); others are left as they are.
    private static final String SIMPLIFIED =
            "执时间个从开结这为于与点钟号后周复设计划务调运转发终报录览单据账凭证类条项过进还边达选择数员门问"
            + "题东节会经级线组织长业产办动态头实现对应审准则总汇统启关闭删记们语说请读写专无种样几见觉车电话图"
            + "书该认识让论传输网络满预败";
    private static final String TRADITIONAL =
            "執時間個從開結這為於與點鐘號後週複設計劃務調運轉發終報錄覽單據賬憑證類條項過進還邊達選擇數員門問"
            + "題東節會經級線組織長業產辦動態頭實現對應審準則總匯統啟關閉刪記們語說請讀寫專無種樣幾見覺車電話圖"
            + "書該認識讓論傳輸網絡滿預敗";

    public static String sc2tc(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            int i = SIMPLIFIED.indexOf(c);
            out.append(i < 0 ? c : TRADITIONAL.charAt(i));
        }
        return out.toString();
    }
}
