/*
 * Builds SQL text for the local database. It covers item lookups in tovar by article or scan code,
 * including extra codes held in dopscankod, and stock sums from kart and opergurn. It also covers
 * lists and counts, and the inserts, updates and deletes on document headers in TSDSag and their
 * lines in TSDSod. Every method only returns a string, and the caller runs it. Most values are
 * spliced in as quoted literals through lit. qr_insDok and the two group queries instead leave ?
 * placeholders for the caller to bind. The typd column separates document kinds: list_prihod lists
 * and creates typd 1.
 */
package company.irbis.tsd;

public class Query {
    /**
     * Doubles each single quote so the value can sit inside a '...' literal, for example ab'c
     * becomes ab''c. A null is returned unchanged.
     */
    private static String lit(String v) {
        return v == null ? null : v.replace("'", "''");
    }
    public static String getArtScan(String m) {
        String s = "select * from tovar t where article = '" + lit(m) + "'";
        return s;
    }
    public static String getIDScan(String m) {
        String s = "select * from tovar t where id_scan = '" + lit(m) + "'";
        return s;
    }
    /**
     * Matches the code against the extra scan codes in dopscankod and returns the tovar rows they
     * point to through kod.
     */
    public static String getIDScan_dop (String m) {
        String s = "select t.* from tovar t inner join dopscankod d on d.kod=t.kod where d.id_scan = '" + lit(m) + "'";
        return s;
    }
    /**
     * Sums kol over all kart rows of the item. With no matching rows, SQL SUM yields NULL, not 0.
     */
    public static String getStock(String k) {
        String s = "select sum(kol) kolvo from kart "+" where kod = '" + lit(k) + "'";
        return s;
    }
    public static String getOpergurn(String k) {
        String s = "select sum(kolvo) kolvo from opergurn  where kodtov = '" + lit(k) + "'";
        return s;
    }
    public static String getTovar() {
       return "select * from tovar t where t.act = 'T' order by tname";
    }
    /**
     * Returns the dopscankod rows, not tovar columns, limited to items with act = 'T'.
     */
    public static String getTovar_dop() {
        return  "select d.* from tovar t inner join dopscankod d on d.kod = t.kod where t.act = 'T' ";
    }
    public static String getCountTovMS(){
        return "select count(*) c from tovar where act = 'T' ";
    }
    /**
     * Counts the same row set that getTovar_dop returns: only extra codes whose item is active.
     */
    public static String getCountDopScancodeMS(){
        return "select count(d.kod) c from tovar t inner join dopscankod d on d.kod = t.kod where t.act = 'T'  ";
    }
    public static String qr_revlist() {
       return "select * from TSDSag where typd = 2 order by data desc";
    }
    public static String qr_revlist_ves() {
        return "select * from TSDSag where typd = 3 order by data desc";
    }
    public static String qr_prihlist() {
        return "select * from TSDSag where typd = 1 order by data desc";
    }
    /**
     * Returns the lines of one document, joined to tovar for name, article and fasov. The outer
     * join keeps lines whose kodtov has no tovar row, leaving tname NULL. Lines come highest unik
     * first.
     */
    public static String qr_rev_detail(String kod) {
       String s="select tname, d.kol, d.co, d.kodtov, d.unik, d.id_scan, t.article, t.fasov from TSDSod d left outer join tovar t on d.kodtov = t.kod where d.kod = '" + lit(kod) + "' order by unik desc";
       return s;
    }
    // num and data are bound by the caller, in that order.
    public static String qr_insDok(int typd, int klkod) {
         // klkod and typd are written as bare numbers, and SO starts at 0. list_prihod calls this
         // with typd 1 and klkod 0.
         String s = "insert into TSDSag (num, data, klkod, typd, SO) values (?, ?, "+ klkod + ", " + typd + ", 0)" ;
         return  s;
    }
    public static String qr_insDokD(String kod, String id_scan, String kodtov, String kol, Float co) {
         // kod, kodtov and kol are written without quotes, so they must be numeric text. Only
         // id_scan is quoted. co is written as the Float's text, and a null Float becomes the word
         // null, which SQL reads as NULL.
         String s = "insert into TSDSod (kod, id_scan, kodtov, kol, co) values (" + kod+ ", '" + lit(id_scan)+ "', " + kodtov + ", " + kol + ", " + co+ ")";
         return s;
    }
    public static String qr_delSag(String kod) {
         String s = " delete from TSDSag where kod='" + lit(kod)+ "'";
         return s;
    }
    public static String qr_delSod2(String kod, String kodtov, String unik) {
         // Removes a single line, identified by its document kod, its item kodtov and its unik.
         String s = " delete from TSDSod where kod='" + lit(kod)+"' and kodtov = '"+ lit(kodtov) +"' and unik ='" + lit(unik) + "'";
         return s;
    }
    public static String qr_delSod(String kod) {
        String s = " delete from TSDSod where kod='" + lit(kod)+"'";
        return s;
    }
    public static String qr_updateSod(String kod, String kodtov, String unik, Double kol, Double cena) {
        // kol and cena are written as quoted Double text, so 2.5 becomes '2.5'.
        String s = " update TSDSod set kol = '" + kol+"', co = '" + cena + "' where kod='" + lit(kod)+"' and kodtov = '"+ lit(kodtov) +"' and unik ='" + lit(unik) + "'";
        return s;
    }
    public static String qr_updateSumDok (String kod, Double SO) {
        String s = " update TSDSag set SO = '" + SO+"' where kod='" + lit(kod)+"' ";
        return s;
    }
    public static String getSumDok(String kod) {
        String s = " select SO from TSDSag  where kod='" +lit(kod)+"' ";
        return s;
    }
   // sql для выгрузки
   public static String get_rev_send(){
        // Selects headers whose flsync is 'F'. list_prihod sets that flag through set_status when
        // a document is marked for sending.
        return "select * from TSDSag t where t.flsync = 'F' ";
    }
    public static String get_revD_send(String kod){
        String s="select * from TSDSod s where s.kod = '" + lit(kod) + "'" ;
        return s;
    }
    public static String New_kod_rev(){
        // Reads the Current_ID that Record_IDs holds for the TSDSag table.
        return "select Current_ID from Record_IDs where Table_name = 'TSDSag' ";
    }
    public static String getCountRev(String kod, String kodtov){
        // coalesce turns NULL kol values into 0 inside the sum. A document with no lines for the
        // item still yields NULL.
        String s="select sum(coalesce(kol, 0)) ss from TSDSod where kod = '" + lit(kod) + "' and kodtov = '" + lit(kodtov)+ "'" ;
        return s;
    }
    public static String getCountTov(){
        return "select count(*) c from tovar  ";
    }
    public static String getCountDok(){
       // Counts detail lines, not headers, across all documents whose flsync is 'F'.
       return "select count(d.unik) c from TSDSag h inner join TSDSod d on d.kod=h.kod where flsync = 'F'  " ;
    }
    public static String getOst(){
        // Gives one row per item code with its total kol over all kart rows.
        return "select kod, sum(kol) kol from kart \n" +
                "group by kod\n ";
    }
    public static String getCountOst(){
       return "select count(distinct kod) c from kart ";
    }
    public static String getSql_getGrouptov(){
    // Lists groups that contain at least one active item and are linked through tov_man to one km
    // value, which is bound to the single ?.
    return "select g.kod, g.gname +' - '+ g.gname2 as grnm from grouptov g \n" +
            "inner join tov_man m on m.kt=g.KOD\n" +
            "where g.kod in (select distinct GROUPTOVAR from tovar t where act = 'T' \n" +
            ") and m.km = ? order by gname, gname2";
    }
    public static String getSql_getCountGrouptov(){
        // Counts the same groups that getSql_getGrouptov lists, with the same ? to bind.
        return "select count(g.kod) c from grouptov g \n" +
                "inner join tov_man m on m.kt=g.KOD\n" +
                "where g.kod in (select distinct GROUPTOVAR from tovar t where act = 'T' \n" +
                ") and m.km = ? ";
    }
    public String getSql_getTovar(){
        return "select t.tname, t.fasov, t.id_scan, t.kod, cast(co2 as numeric(15,2)) cena, g.kod gkod, grnm, article, sum(k.KOL) ost from tovar t\n" +
                "inner join grouptov g on t.grouptovar=g.kod \n" +
                "left outer join kart k on k.kod=t.kod\n" +
                "where t.grouptovar = @gr group by t.tname, t.fasov, t.id_scan, t.kod, t.CO1, g.KOD, grnm, article \n";
    }
}
