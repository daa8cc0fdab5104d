/*
 * Reads the pipe-separated master code files into static lists and code-keyed maps of StockItem
 * objects, with one loader per file layout. Each file is taken from app storage, or else from the
 * bundled assets, and decoded as EUC-KR; most loaders also record alternate codes in codeNameMap.
 * The static collections are shared by every caller: init() must create them before a load,
 * because the loaders add to them without null checks, and clear() cancels a running task and sets
 * most of them to null. load() runs LoadTask, which passes each file name to its loader in array
 * order, so files that look up earlier results must come later; onPostExecute then builds the
 * sorted search lists on the main thread and reports to the LoadListener. getCodeItem finds a code
 * by probing the maps in a fixed order, and isOverseaSise turns an item's type, or a bare market
 * code, into a "Y" flag read from ConfigStore.
 */
package app.itemmaster;

import android.content.Context;
import android.os.AsyncTask;

import app.ConfigStore;
import app.openapi.core.data.item.BaseItem;
import app.cache.storage.StorageHelper;
import app.text.TextCodec;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * All loaded data sits in static fields, so an instance carries only its listener and the codes
 * list; any reader of a list or map must run after init() and must cope with null after clear().
 */
public class ItemCache {

    /**
     * LoadTask adds ".cod" to each name and picks the parser by exact name match. The order
     * matters when the array is passed in this order. "stkcode_new_mts" and "etfcode_new_mts" must
     * come before "cfdcode_new_mts", because the CFD parser looks codes up in stocksByCode and
     * etfMap. "gbcode_mts" must come before "gbcfdcode_mts" for the same kind
     * of reason. A name with no matching branch is opened and closed without loading anything.
     */
    public static final String[] MASTER_FILES = new String[]{
            "stkcode_new_mts",      // 주식
            "futcode_new_mts",      // 선물
            "optcode_new_mts",      // 옵션
            "jfucode_new_mts",
            "cmecode_new_mts",      // CME
            "trdcode_new_mts",

            "etfcode_new_mts",      // ETF
            "etncode_new_mts",      // ETN
            "koncode_new_mts",
            "otbcode_new_mts",
            "bnscode_new_mts",

            "vfucode_new_mts",
            "tfucode_new_mts",
            "koptcode_new_mts",
            "wbasecode_new_mts",    // 기초자산
            "wissuecode_new_mts",   // 조기종료 기초자산

            "upjong_new_mts",       // 업종지수
            "gbcode_mts",           // 해외
            "gbupcode_mts",         // 해외업종

            "stkname_new_mts",      // 주식종목명
            "elwcode_new_mts",      // ELW
            "bndcode_new_mts",      // 채권
            "cfdcode_new_mts",      // 국내 CFD종목
            "gbcfdcode_mts"         // 해외 CFD종목
    };

    /**
     * Set by the Context constructor and read by LoadTask when it asks StorageHelper for the
     * files. Being static, it holds the context of the most recently constructed instance, and
     * clear() leaves it in place.
     */
    public static Context appContext = null;
    public static ItemCache instance = null;

    /**
     * The task started by the latest load(). clear() cancels it only while its status is RUNNING
     * and then drops the reference; a second load() replaces the reference with a new task and
     * leaves the first one alone.
     */
    public static LoadTask loadTask = null;
    /**
     * Per-instance callback target. LoadTask is an inner class and reaches it through
     * ItemCache.this, so the result goes to the instance whose load() started the task.
     */
    public LoadListener listener = null;

    /**
     * 국내 마스터코드 데이터
     */
    public static ArrayList<StockItem> stocks                      ;       // 전체 종목
    /**
     * Stocks whose market type field is 1. loadStocks relabels their kind from 'A' to 'B', and the
     * same objects also stay in stocks and stocksByCode.
     */
    public static ArrayList<StockItem> kospiStocks                 ;       // 거래소 종목
    /**
     * Stocks whose market type field is 2, relabelled to kind 'C'. Rows with any other market type
     * appear only in stocks and stocksByCode.
     */
    public static ArrayList<StockItem> kosdaqStocks                ;       // 코스닥 종목
    /**
     * Filled by loadDerivatives in CFD file order, with stock objects from stocksByCode and ETF
     * objects from etfMap whose codes appear in the CFD file.
     */
    public static ArrayList<StockItem> cfdItems                    ;       // CFD 종목
    /**
     * ELW rows from loadElwItems with kind 'D'; the same objects are keyed by code in elwMap.
     */
    public static ArrayList<StockItem> elwItems                    ;       // ELW 종목
    public static ArrayList<StockItem> etfItems                    ;       // ETF 종목
    public static ArrayList<StockItem> etnItems                    ;       // ETN 종목
    /**
     * Rows of the kon file, kind 'G', read by loadSimpleItems; onPostExecute sorts this list in
     * place.
     */
    public static ArrayList<StockItem> konItems                    ;
    /**
     * Rows of the otb file, kind 'H', read by loadSimpleItems and sorted in place by
     * onPostExecute.
     */
    public static ArrayList<StockItem> otbItems                    ;
    /**
     * Rows of the bns file, kind 'I', read by loadSimpleItems and sorted in place by
     * onPostExecute.
     */
    public static ArrayList<StockItem> bnsItems                    ;
    /**
     * Futures whose code has '1' as its third character (index 2). loadOverseasCodes puts every
     * other futures row into futuresK.
     */
    public static ArrayList<StockItem> futuresJ                    ;       // 선물 (J)
    public static ArrayList<StockItem> futuresK                    ;       // 선물 (K)
    /**
     * Options whose code has neither '5' nor '9' at index 2; their strike is taken from label
     * characters 12 to 17.
     */
    public static ArrayList<StockItem> optionsL                    ;       // 옵션 (L)
    /**
     * Options whose code has '5' at index 2. Their strike comes from label characters 11 to 16,
     * one position earlier than for L and X.
     */
    public static ArrayList<StockItem> optionsM                    ;       // 옵션 (M)
    /**
     * Options whose code has '9' at index 2, parsed like the L group.
     */
    public static ArrayList<StockItem> optionsX                    ;       // 옵션 (X)
    /**
     * CME rows read with divCode 'N', which take a name and a strike but no tradeCode.
     */
    public static ArrayList<StockItem> cmeItems                    ;       // CME
    /**
     * Rows of the jfu file read by loadTypedItems with kind 'Q'. onPostExecute sorts this list in
     * place, after jfuE and jfuH have been built from it.
     */
    public static ArrayList<StockItem> jfuItems                    ;
    /**
     * vfu rows whose code has '4' at index 2, kind 'O'. Their tradeCode is decoded with length 11,
     * while the B and C groups use 10.
     */
    public static ArrayList<StockItem> vfuItemsA                   ;       // 구분 O
    /**
     * vfu rows whose code has '7' at index 2, kind 'U'.
     */
    public static ArrayList<StockItem> vfuItemsB                   ;       // 구분 U
    /**
     * Every vfu row whose index-2 character is neither '4' nor '7', kind 'S'.
     */
    public static ArrayList<StockItem> vfuItemsC                   ;       // 구분 S

    /**
     * tfu rows outside the "08" group and the "AC", "AD", "AE" groups, so it never shares an item
     * with tfuItemsW or tfuItemsN.
     */
    public static ArrayList<StockItem> tfuItems                    ;
    /**
     * tfu rows whose code characters at index 1 and 2 are "08"; kind 'W'.
     */
    public static ArrayList<StockItem> tfuItemsW                   ;       // 구분 W
    /**
     * tfu rows whose code characters at index 1 and 2 are "AC", "AD" or "AE". They get kind 'n'
     * and a tradeCode decoded with length 14.
     */
    public static ArrayList<StockItem> tfuItemsN                   ;       // 구분 n

    /**
     * KOSPI option rows. All of them get kind 'V', and their category is 2 or 3 depending on the
     * first code character.
     */
    public static ArrayList<StockItem> koptItems                   ;       // KOSPI 옵션
    /**
     * Rows of the trd file read by loadBondItems, which sets no kind and adds nothing to
     * codeNameMap.
     */
    public static ArrayList<StockItem> trdItems                    ;
    /**
     * Sector index rows with kind 'T'; their alternate code is the code prefixed with nine zeros.
     */
    public static ArrayList<StockItem> upjongItems                 ;       // 업종지수
    /**
     * Bond rows, kept only when the alternate code starts with "KR" and both the code and the
     * label are non-empty.
     */
    public static ArrayList<StockItem> bndItems                    ;       // 채권

    /**
     * 해외 마스터코드 데이터
     */
    public static ArrayList<StockItem> overseasItems               ;       // 해외 종목
    /**
     * Every row whose country field is "HK", whatever its market code. Only rows with market code
     * "0104" get the exchange code, the market name and a 'c' or 'd' kind.
     */
    public static ArrayList<StockItem> hkItems                     ;       // 해외 홍콩
    /**
     * Hong Kong rows with market code "0104" and security type "1", kind 'c'.
     */
    public static ArrayList<StockItem> hkSpecialA                  ;       // 홍콩 (구분 c)
    /**
     * Hong Kong rows with market code "0104" and security type "7", kind 'd'.
     */
    public static ArrayList<StockItem> hkSpecialB                  ;       // 홍콩 (구분 d)
    /**
     * Every row whose country field is "CN", including rows from neither of the two CN market
     * codes.
     */
    public static ArrayList<StockItem> cnItems                     ;       // 해외 중국
    /**
     * CN rows with market code "0215", kind 'f'.
     */
    public static ArrayList<StockItem> shItems                     ;       // 상해
    /**
     * CN rows with market code "0214", kind 'g'.
     */
    public static ArrayList<StockItem> szItems                     ;       // 심천
    /**
     * CN rows of security type "7" from any market, so an item can sit in this list and in shItems
     * or szItems at once.
     */
    public static ArrayList<StockItem> cnSpecial                   ;       // 중국 (유형 7)
    /**
     * Every "US" row. The list is sorted by symbol once the whole file has been read without an
     * exception.
     */
    public static ArrayList<StockItem> usItems                     ;       // 해외 미국
    public static ArrayList<StockItem> nyseItems                   ;       // 뉴욕
    public static ArrayList<StockItem> nasdaqItems                 ;       // 나스닥
    public static ArrayList<StockItem> amexItems                   ;       // 아멕스
    /**
     * US rows of security type "7", whatever their market code.
     */
    public static ArrayList<StockItem> usSpecial                   ;       // 미국 (유형 7)
    /**
     * Rows of the overseas industry file, kind 'm'.
     */
    public static ArrayList<StockItem> gbUpItems                   ;       // 해외업종

    /**
     * 해외 CFD 파일에 매핑된 종목 리스트
     */
    public static ArrayList<StockItem> hkMapped                    ;       // 홍콩 전체
    /**
     * Mapped Hong Kong items of kind 'c'. Like every mapped list, it holds the same objects that
     * loadOverseasItems placed in its lists.
     */
    public static ArrayList<StockItem> hkMappedA                   ;       // 홍콩 (구분 c)
    public static ArrayList<StockItem> hkMappedB                   ;       // 홍콩 (구분 d)
    public static ArrayList<StockItem> cnMapped                    ;       // 중국 전체
    public static ArrayList<StockItem> cnMappedF                   ;       // 상해
    public static ArrayList<StockItem> cnMappedG                   ;       // 심천
    /**
     * All mapped US items, sorted by symbol at the end of loadOverseasMapping; hkMapped and
     * cnMapped keep the mapping file's order.
     */
    public static ArrayList<StockItem> usMapped                    ;       // 미국 전체
    public static ArrayList<StockItem> usMappedI                   ;       // 뉴욕
    public static ArrayList<StockItem> usMappedJ                   ;       // 나스닥
    public static ArrayList<StockItem> usMappedK                   ;       // 아멕스
    /**
     * Mapped US items whose security type is "7", in addition to their market list.
     */
    public static ArrayList<StockItem> usMappedSpecial             ;       // 미국 (유형 7)

    /**
     * 코드검색기에서 사용되는 리스트
     */
    public static ArrayList<StockItem> allKospi                    ;       // 전체 KOSPI
    /**
     * Search list rebuilt in onPostExecute as a sorted copy of kospiStocks; it shares the item
     * objects with its source.
     */
    public static ArrayList<StockItem> allKosdaq                   ;       // 전체 KOSDAQ
    /**
     * Copied from etfItems in file order. Unlike the other search lists, it is not sorted.
     */
    public static ArrayList<StockItem> allEtf                      ;       // 전체 ETF
    public static ArrayList<StockItem> allEtn                      ;       // 전체 ETN
    /**
     * Sorted copy of stocks, so it also holds rows whose market type is neither 1 nor 2.
     */
    public static ArrayList<StockItem> allStocks                   ;       // 전체 종목
    /**
     * Sorted copy of cfdItems, with stock and ETF entries mixed.
     */
    public static ArrayList<StockItem> allCfd                      ;       // 전체 CFD

    /**
     * ETF, ETN의 그룹코드 리스트
     */
    public static ArrayList<String> etfGroups                      ;       // ETF 그룹코드
    /**
     * Distinct ETN groupCode values sorted as strings; etfGroups is built the same way from
     * etfItems.
     */
    public static ArrayList<String> etnGroups                      ;       // ETN 그룹코드

    /**
     * 옵션의 월물, 행사가 리스트
     */
    public static ArrayList<String> optExpiriesL                   ;       // 옵션 월물
    /**
     * Distinct strike strings of optionsL in ascending string order. optExpiriesL holds the
     * distinct expiry strings in descending order.
     */
    public static ArrayList<String> optStrikesL                    ;       // 옵션 행사가
    public static ArrayList<String> optExpiriesM                   ;       // 옵션 월물
    public static ArrayList<String> optStrikesM                    ;       // 옵션 행사가
    public static ArrayList<String> optExpiriesX                   ;       // 옵션 월물
    public static ArrayList<String> optStrikesX                    ;       // 옵션 행사가

    /**
     * Distinct KOSPI option expiries, ordered by KoptComparator.
     */
    public static ArrayList<String> koptExpiries                   ;       // KOSPI 옵션 월물
    /**
     * Distinct KOSPI option strikes in the order first seen; this list is never sorted.
     */
    public static ArrayList<String> koptStrikes                    ;       // KOSPI 옵션 행사가

    /**
     * Distinct tradeCode values of jfuItems, sorted ascending as strings.
     */
    public static ArrayList<String> jfuE                           ;       // tradeCode 목록
    /**
     * Distinct strike values of jfuItems, sorted ascending as strings.
     */
    public static ArrayList<String> jfuH                           ;       // 행사가 목록
    /**
     * Built from tfuItems (the tfu rows outside the W and n groups) as distinct tradeCode values
     * in first-seen order.
     */
    public static ArrayList<String> tfuWE                          ;       // tfuItems의 tradeCode 목록
    /**
     * Distinct tradeCode values of tfuItemsN, in first-seen order and unsorted.
     */
    public static ArrayList<String> tfuNE                          ;       // tfuItemsN의 tradeCode 목록

    /**
     * Entries of the form code`label from the wbase file. It is read with type 0, so the file's
     * second column is skipped.
     */
    public static ArrayList<String> wbaseList                      ;       // 기초자산
    /**
     * Entries of the form code`label from the wissue file. It is read with type 1, so the label is
     * everything after the first pipe.
     */
    public static ArrayList<String> wissueList                     ;       // 조기종료 기초자산

    /**
     * Key = 대체코드, Value = 종목코드
     */
    public static Map<String, String> codeNameMap  ;

    /**
     * StockInfo objects keyed by stock code. loadDerivatives and loadItemNames look codes up here,
     * so the stock file must be read before theirs.
     */
    public static Map<String, StockItem> stocksByCode              ;       // 국내 주식 종목코드별 맵
    public static Map<String, StockItem> kospiByCode               ;       // KOSPI 종목코드별 맵
    public static Map<String, StockItem> kosdaqByCode              ;       // KOSDAQ 종목코드별 맵
    /**
     * Stock entries found in the CFD file: the same StockInfo objects as in stocksByCode.
     */
    public static Map<String, StockItem> stockCfdMap   ;           // 주식 CFD 종목 맵
    public static Map<String, StockItem> elwMap                    ;

    /**
     * ETF CodeItem objects keyed by code. loadDerivatives falls back to this map when a CFD code
     * is not a stock.
     */
    public static Map<String, StockItem> etfMap        ;           // ETF 맵
    /**
     * ETF entries found in the CFD file. getCodeItem does not probe this map; it finds these items
     * through etfMap.
     */
    public static Map<String, StockItem> cfdMap        ;           // ETF CFD
    public static Map<String, StockItem> etnMap        ;           // ETN 맵

    public static Map<String, StockItem> konMap        ;
    public static Map<String, StockItem> otbMap        ;
    public static Map<String, StockItem> bnsMap        ;

    /**
     * Futures keyed by code; loadOverseasCodes fills it together with futuresJ, and the K pair the
     * same way.
     */
    public static Map<String, StockItem> futuresJMap   ;           // 선물 맵 (J)
    public static Map<String, StockItem> futuresKMap   ;           // 선물 맵 (K)
    public static Map<String, StockItem> optionsLMap   ;           // 옵션 맵 (L)
    public static Map<String, StockItem> optionsMMap   ;           // 옵션 맵 (M)
    public static Map<String, StockItem> optionsXMap   ;           // 옵션 맵 (X)
    public static Map<String, StockItem> cmeMap        ;           // CME 맵
    public static Map<String, StockItem> jfuMap        ;
    public static Map<String, StockItem> vfuMapA       ;           // 구분 O
    public static Map<String, StockItem> vfuMapB       ;           // 구분 U
    public static Map<String, StockItem> vfuMapC       ;           // 구분 S

    public static Map<String, StockItem> tfuMap        ;
    public static Map<String, StockItem> tfuMapW       ;           // 구분 W
    public static Map<String, StockItem> tfuMapN       ;           // 구분 n

    public static Map<String, StockItem> koptMap       ;           // KOSPI 옵션 맵
    public static Map<String, StockItem> trdMap        ;
    public static Map<String, StockItem> upjongMap     ;           // 업종지수
    public static Map<String, StockItem> bndMap        ;           // 채권

    /**
     * 해외 마스터코드 맵
     */
    public static Map<String, StockItem> overseasMap   ;           // 해외 종목 맵
    /**
     * Hong Kong items keyed by market code plus symbol. loadOverseasMapping looks keys up here
     * third, after usMap and cnMap.
     */
    public static Map<String, StockItem> hkMap         ;
    public static Map<String, StockItem> cnMap         ;
    public static Map<String, StockItem> usMap         ;
    /**
     * Hong Kong items keyed by symbol alone. When two rows share a symbol, the later row's item
     * replaces the earlier one.
     */
    public static Map<String, StockItem> hkBySymbol    ;
    public static Map<String, StockItem> cnBySymbol    ;
    public static Map<String, StockItem> usBySymbol    ;
    /**
     * Overseas industry items keyed by code; getCodeItem probes this map last.
     */
    public static Map<String, StockItem> gbUpMap       ;           // 해외업종 맵

    /*--------------------------------------------------------------------------------------------
     * Constructor
     -------------------------------------------------------------------------------------------*/

    /**
     * TR codes whose requests carry the session payload in place of the device id (overseas
     * TRs); PacketManager reads it.
     */
    public ArrayList codes = new ArrayList();

    /** A cache over the data already loaded, for callers that have no context. */
    public ItemCache() {
    }

    /**
     * Stores the context for LoadTask and calls init(), which replaces every collection with a new
     * empty one. Constructing a second instance therefore drops data already loaded into the
     * static fields.
     */
    public ItemCache (Context context) {
        appContext = context;
        listener = null;
        init();
    }

    /**
     * Creates every static list and map empty. Loaders and doInBackground call add, put and clear
     * on them without null checks, so this must run before load(), and again after clear() before
     * the next load.
     */
    public static void init() {

        /**
         * 국내 마스터코드 만들기
         */
        stocks                      = new ArrayList<StockItem>();           // 전체 종목
        kospiStocks                 = new ArrayList<StockItem>();           // 거래소 종목
        kosdaqStocks                = new ArrayList<StockItem>();           // 코스닥 종목
        cfdItems                    = new ArrayList<StockItem>();           // CFD 종목
        elwItems                    = new ArrayList<StockItem>();           // ELW 종목
        etfItems                    = new ArrayList<StockItem>();           // ETF 종목
        etnItems                    = new ArrayList<StockItem>();           // ETN 종목
        konItems                    = new ArrayList<StockItem>();
        otbItems                    = new ArrayList<StockItem>();
        bnsItems                    = new ArrayList<StockItem>();
        futuresJ                    = new ArrayList<StockItem>();           // 선물 (J)
        futuresK                    = new ArrayList<StockItem>();           // 선물 (K)
        optionsL                    = new ArrayList<StockItem>();           // 옵션 (L)
        optionsM                    = new ArrayList<StockItem>();           // 옵션 (M)
        optionsX                    = new ArrayList<StockItem>();           // 옵션 (X)
        cmeItems                    = new ArrayList<StockItem>();           // CME
        jfuItems                    = new ArrayList<StockItem>();
        vfuItemsA                   = new ArrayList<StockItem>();           // 구분 O
        vfuItemsB                   = new ArrayList<StockItem>();           // 구분 U
        vfuItemsC                   = new ArrayList<StockItem>();           // 구분 S

        tfuItems                    = new ArrayList<StockItem>();
        tfuItemsW                   = new ArrayList<StockItem>();           // 구분 W
        tfuItemsN                   = new ArrayList<StockItem>();           // 구분 n

        koptItems                   = new ArrayList<StockItem>();           // KOSPI 옵션
        trdItems                    = new ArrayList<StockItem>();
        upjongItems                 = new ArrayList<StockItem>();           // 업종지수
        bndItems                    = new ArrayList<StockItem>();           // 채권

        /**
         * 해외 마스터코드 만들기
         */
        overseasItems               = new ArrayList<StockItem>();           // 해외 종목
        hkItems                     = new ArrayList<StockItem>();           // 해외 홍콩
        hkSpecialA                  = new ArrayList<StockItem>();           // 홍콩 (구분 c)
        hkSpecialB                  = new ArrayList<StockItem>();           // 홍콩 (구분 d)
        cnItems                     = new ArrayList<StockItem>();           // 해외 중국
        shItems                     = new ArrayList<StockItem>();           // 상해
        szItems                     = new ArrayList<StockItem>();           // 심천
        cnSpecial                   = new ArrayList<StockItem>();           // 중국 (유형 7)
        usItems                     = new ArrayList<StockItem>();           // 해외 미국
        nyseItems                   = new ArrayList<StockItem>();           // 뉴욕
        nasdaqItems                 = new ArrayList<StockItem>();           // 나스닥
        amexItems                   = new ArrayList<StockItem>();           // 아멕스
        usSpecial                   = new ArrayList<StockItem>();           // 미국 (유형 7)
        gbUpItems                   = new ArrayList<StockItem>();           // 해외업종

        /**
         * 해외 CFD 파일에 매핑된 종목 리스트
         */
        hkMapped                    = new ArrayList<StockItem>();           // 홍콩 전체
        hkMappedA                   = new ArrayList<StockItem>();           // 홍콩 (구분 c)
        hkMappedB                   = new ArrayList<StockItem>();           // 홍콩 (구분 d)
        cnMapped                    = new ArrayList<StockItem>();           // 중국 전체
        cnMappedF                   = new ArrayList<StockItem>();           // 상해
        cnMappedG                   = new ArrayList<StockItem>();           // 심천
        usMapped                    = new ArrayList<StockItem>();           // 미국 전체
        usMappedI                   = new ArrayList<StockItem>();           // 뉴욕
        usMappedJ                   = new ArrayList<StockItem>();           // 나스닥
        usMappedK                   = new ArrayList<StockItem>();           // 아멕스
        usMappedSpecial             = new ArrayList<StockItem>();           // 미국 (유형 7)

        /**
         * 코드검색기에서 사용되는 리스트
         */
        allKospi                    = new ArrayList<StockItem>();           // 전체 KOSPI
        allKosdaq                   = new ArrayList<StockItem>();           // 전체 KOSDAQ
        allEtf                      = new ArrayList<StockItem>();           // 전체 ETF
        allEtn                      = new ArrayList<StockItem>();           // 전체 ETN
        allStocks                   = new ArrayList<StockItem>();           // 전체 종목
        allCfd                      = new ArrayList<StockItem>();           // 전체 CFD

        /**
         * 국내종목맵
         */
        codeNameMap                 = new HashMap<String, String>();        // 대체코드-종목코드 맵

        stocksByCode                = new HashMap<String, StockItem>();     // 종목코드별 맵
        kospiByCode                 = new HashMap<String, StockItem>();     // KOSPI 종목코드별 맵
        kosdaqByCode                = new HashMap<String, StockItem>();     // KOSDAQ 종목코드별 맵
        stockCfdMap                 = new HashMap<String, StockItem>();     // 주식 CFD 종목 맵
        elwMap                      = new HashMap<String, StockItem>();

        etfMap                      = new HashMap<String, StockItem>();     // ETF 맵
        cfdMap                      = new HashMap<String, StockItem>();     // ETF CFD 맵
        etnMap                      = new HashMap<String, StockItem>();     // ETN 맵

        konMap                      = new HashMap<String, StockItem>();
        otbMap                      = new HashMap<String, StockItem>();
        bnsMap                      = new HashMap<String, StockItem>();

        futuresJMap                 = new HashMap<String, StockItem>();     // 선물 맵 (J)
        futuresKMap                 = new HashMap<String, StockItem>();     // 선물 맵 (K)
        optionsLMap                 = new HashMap<String, StockItem>();     // 옵션 맵 (L)
        optionsMMap                 = new HashMap<String, StockItem>();     // 옵션 맵 (M)
        optionsXMap                 = new HashMap<String, StockItem>();     // 옵션 맵 (X)
        cmeMap                      = new HashMap<String, StockItem>();     // CME 맵
        jfuMap                      = new HashMap<String, StockItem>();
        vfuMapA                     = new HashMap<String, StockItem>();     // 구분 O
        tfuMapW                     = new HashMap<String, StockItem>();     // 구분 W
        tfuMap                      = new HashMap<String, StockItem>();
        vfuMapC                     = new HashMap<String, StockItem>();

        koptMap                     = new HashMap<String, StockItem>();     // KOSPI 옵션 맵
        tfuMapN                     = new HashMap<String, StockItem>();     // 구분 n
        vfuMapB                     = new HashMap<String, StockItem>();     // 구분 U
        bndMap                      = new HashMap<String, StockItem>();     // 채권

        trdMap                      = new HashMap<String, StockItem>();
        upjongMap                   = new HashMap<String, StockItem>();     // 업종지수

        /**
         * 해외종목맵
         */
        overseasMap                 = new HashMap<String, StockItem>();     // 해외 종목 맵
        hkMap                       = new HashMap<String, StockItem>();
        cnMap                       = new HashMap<String, StockItem>();
        usMap                       = new HashMap<String, StockItem>();
        hkBySymbol                  = new HashMap<String, StockItem>();
        cnBySymbol                  = new HashMap<String, StockItem>();
        usBySymbol                  = new HashMap<String, StockItem>();
        gbUpMap                     = new HashMap<String, StockItem>();     // 해외업종 맵

        /**
         * ETF, ETN의 그룹코드 리스트 만들기
         */
        etfGroups                   = new ArrayList<String>();              // ETF 그룹코드
        etnGroups                   = new ArrayList<String>();              // ETN 그룹코드

        /**
         * 옵션의 월물, 행사가 리스트 만들기
         */
        optExpiriesL                = new ArrayList<String>();              // 옵션 월물
        optStrikesL                 = new ArrayList<String>();              // 옵션 행사가
        optExpiriesM                = new ArrayList<String>();              // 옵션 월물
        optStrikesM                 = new ArrayList<String>();              // 옵션 행사가
        optExpiriesX                = new ArrayList<String>();              // 옵션 월물
        optStrikesX                 = new ArrayList<String>();              // 옵션 행사가

        koptExpiries                = new ArrayList<String>();              // 옵션 월물
        koptStrikes                 = new ArrayList<String>();              // 옵션 행사가

        jfuE                        = new ArrayList<String>();
        jfuH                        = new ArrayList<String>();
        tfuWE                       = new ArrayList<String>();
        tfuNE                       = new ArrayList<String>();

        wbaseList                   = new ArrayList<String>();              // 기초자산
        wissueList                  = new ArrayList<String>();              // 조기종료 기초자산

    }

    /*--------------------------------------------------------------------------------------------
     * Public Method
     -------------------------------------------------------------------------------------------*/

    public static void clear() {
        // 로딩 중인 작업이 있으면 취소한 뒤 정리
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) loadTask.cancel(true);

        // Each collection is emptied before its field is set to null, so a caller still holding
        // the old list or map also sees it empty. While these fields are null, the map probes in
        // getCodeItem throw, and its catch returns null.
        if (codeNameMap != null) codeNameMap.clear(); codeNameMap = null;

        //국내 데이터
        if (stocks != null) stocks.clear(); stocks = null;
        if (stocksByCode != null) stocksByCode.clear(); stocksByCode = null;
        if (kospiStocks != null) kospiStocks.clear(); kospiStocks = null;
        if (kospiByCode != null) kospiByCode.clear(); kospiByCode = null;
        if (kosdaqStocks != null) kosdaqStocks.clear(); kosdaqStocks = null;
        if (kosdaqByCode != null) kosdaqByCode.clear(); kosdaqByCode = null;
        if (cfdItems != null) cfdItems.clear(); cfdItems = null;
        if (stockCfdMap != null) stockCfdMap.clear(); stockCfdMap = null;
        if (cfdMap != null) cfdMap.clear(); cfdMap = null;
        if (elwItems != null) elwItems.clear(); elwItems = null;
        if (elwMap != null) elwMap.clear(); elwMap = null;

        if (bndItems != null) bndItems.clear(); bndItems = null;
        if (bndMap != null) bndMap.clear(); bndMap = null;
        if (etfItems != null) etfItems.clear(); etfItems = null;
        if (etfMap != null) etfMap.clear(); etfMap = null;
        if (etnItems != null) etnItems.clear(); etnItems = null;
        if (etnMap != null) etnMap.clear(); etnMap = null;

        if (futuresJ != null) futuresJ.clear(); futuresJ = null;
        if (futuresJMap != null) futuresJMap.clear(); futuresJMap = null;
        if (futuresK != null) futuresK.clear(); futuresK = null;
        if (futuresKMap != null) futuresKMap.clear(); futuresKMap = null;

        if (optionsL != null) optionsL.clear(); optionsL = null;
        if (optionsLMap != null) optionsLMap.clear(); optionsLMap = null;
        if (optionsM != null) optionsM.clear(); optionsM = null;
        if (optionsMMap != null) optionsMMap.clear(); optionsMMap = null;
        if (optionsX != null) optionsX.clear(); optionsX = null;
        if (optionsXMap != null) optionsXMap.clear(); optionsXMap = null;

        if (cmeItems != null) cmeItems.clear(); cmeItems = null;
        if (cmeMap != null) cmeMap.clear(); cmeMap = null;

        if (jfuItems != null) jfuItems.clear(); jfuItems = null;
        if (jfuMap != null) jfuMap.clear(); jfuMap = null;
        if (vfuItemsA != null) vfuItemsA.clear(); vfuItemsA = null;
        if (vfuMapA != null) vfuMapA.clear(); vfuMapA = null;
        if (vfuItemsC != null) vfuItemsC.clear(); vfuItemsC = null;
        if (vfuMapC != null) vfuMapC.clear(); vfuMapC = null;

        if (vfuItemsB != null) vfuItemsB.clear(); vfuItemsB = null;
        if (vfuMapB != null) vfuMapB.clear(); vfuMapB = null;

        if (tfuItems != null) tfuItems.clear(); tfuItems = null;
        if (tfuMap != null) tfuMap.clear(); tfuMap = null;

        if (tfuItemsN != null) tfuItemsN.clear(); tfuItemsN = null;
        if (tfuMapN != null) tfuMapN.clear(); tfuMapN = null;

        if (tfuItemsW != null) tfuItemsW.clear(); tfuItemsW = null;
        if (tfuMapW != null) tfuMapW.clear(); tfuMapW = null;

        if (koptItems != null) koptItems.clear(); koptItems = null;
        if (koptMap != null) koptMap.clear(); koptMap = null;

        if (trdItems != null) trdItems.clear(); trdItems = null;
        if (trdMap != null) trdMap.clear(); trdMap = null;
        if (upjongItems != null) upjongItems.clear(); upjongItems = null;
        if (upjongMap != null) upjongMap.clear(); upjongMap = null;

        //해외 데이터
        if (overseasItems != null) overseasItems.clear(); overseasItems = null;
        if (overseasMap != null) overseasMap.clear(); overseasMap = null;

        if (hkItems != null) hkItems.clear(); hkItems = null;
        if (hkMap != null) hkMap.clear(); hkMap = null;
        if (hkSpecialA != null) hkSpecialA.clear(); hkSpecialA = null;
        if (hkSpecialB != null) hkSpecialB.clear(); hkSpecialB = null;
        if (cnItems != null) cnItems.clear(); cnItems = null;
        if (cnMap != null) cnMap.clear(); cnMap = null;
        if (shItems != null) shItems.clear(); shItems = null;
        if (szItems != null) szItems.clear(); szItems = null;
        if (cnSpecial != null) cnSpecial.clear(); cnSpecial = null;
        if (usItems != null) usItems.clear(); usItems = null;
        if (nyseItems != null) nyseItems.clear(); nyseItems = null;
        if (nasdaqItems != null) nasdaqItems.clear(); nasdaqItems = null;
        if (amexItems != null) amexItems.clear(); amexItems = null;
        if (usMap != null) usMap.clear(); usMap = null;
        if (hkBySymbol != null) hkBySymbol.clear(); hkBySymbol = null;
        if (cnBySymbol != null) cnBySymbol.clear(); cnBySymbol = null;
        if (usBySymbol != null) usBySymbol.clear(); usBySymbol = null;
        if (usSpecial != null) usSpecial.clear(); usSpecial = null;

        if (gbUpItems != null) gbUpItems.clear(); gbUpItems = null;
        if (gbUpMap != null) gbUpMap.clear(); gbUpMap = null;

        //코드검색기에서 사용되는 종목 리스트
        if (allKospi != null) allKospi.clear(); allKospi = null;
        if (allKosdaq != null) allKosdaq.clear(); allKosdaq = null;
        if (allEtf != null) allEtf.clear(); allEtf = null;
        if (allEtn != null) allEtn.clear(); allEtn = null;
        if (allStocks != null) allStocks.clear(); allStocks = null;
        if (allCfd != null) allCfd.clear(); allCfd = null;

        // Collections this method does not touch keep their objects and contents. These include
        // the kon, otb and bns lists and maps, the group, expiry, strike and string lists, and the
        // mapped overseas lists.
        loadTask = null;
        instance = null;
    }

    /*--------------------------------------------------------------------------------------------
     * 실제 코드 파싱
     -------------------------------------------------------------------------------------------*/

    /**
     * 주식 종목 정보 로드
     * @param reader    파일 리더
     * @param divCode   종목 구분코드 (A:전체, B:KOSPI, C:KOSDAQ)
     */
    public static void loadStocks(BufferedReader reader, char divCode) {
        // The label is the seventh pipe-separated field. Every stock goes into stocks and
        // stocksByCode, and into the KOSPI or KOSDAQ block according to its market type.
        String line = null;
        StockInfo item = null;

        try {
            while ((line = reader.readLine()) != null) {
                item = new StockInfo();
                // Lines shorter than two characters are skipped. A line with fewer pipes than
                // expected hits a break, which ends reading of the whole file rather than just
                // that line.
                if (line.length() < 2) continue;

                // Every stock starts with kind divCode ('A' from doInBackground); the kind is
                // changed below only for market types 1 and 2.
                item.kind = divCode;

                int offs = 0, nextOffs = 0;

                // The first field runs from the start of the line to the first pipe. offs then
                // steps past that pipe, and each later field is cut between consecutive pipes the
                // same way.
                offs = line.indexOf('|', offs); if (offs < 0) break;
                item.code = line.substring(0, offs).trim(); offs += 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.altCode = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                // A market type that is not an integer, such as an empty field, makes parseInt
                // throw. The catch then stops reading the rest of the file and keeps the rows
                // already added.
                item.marketType = Integer.parseInt(line.substring(offs, nextOffs).trim()); offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                String stype = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                String group = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                String priceCode = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.label = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;        // 종목명

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                String isCFD = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;
                boolean tsize = (isCFD.equals("Y")) ? true : false;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                String trDiv = line.substring(offs).trim(); offs = nextOffs + 1;
                boolean tradable = (trDiv.equals("Y")) ? true : false;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                String yak2008 = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                String stopTrade = line.substring(offs).trim();
                boolean stop = (stopTrade.equals("Y")) ? true : false;

                // 전체에 추가
                stocks.add(item);
                // A duplicate code replaces the earlier object in stocksByCode, but both objects
                // stay in stocks, so the list can be longer than the map.
                stocksByCode.put(item.code, item);

                // KOSPI 블럭 추가
                if (item.marketType == 1) {
                    // For example, a row whose third field is "1" ends up in stocks, stocksByCode,
                    // kospiStocks and kospiByCode as one object with kind 'B'.
                    item.kind = 'B';
                    kospiStocks.add(item);
                    kospiByCode.put(item.code, item);
                }

                // KOSDAQ 블럭 추가
                else if (item.marketType == 2) {
                    // Market type 2 goes to the KOSDAQ block with kind 'C'. codeNameMap below gets
                    // the alternate code for every stock, whatever its market type.
                    item.kind = 'C';
                    kosdaqStocks.add(item);
                    kosdaqByCode.put(item.code, item);
                }

                // 종목코드 매핑
                codeNameMap.put(item.altCode, item.code);
            }
        }
        catch (Exception e) {
            // Any exception, from a parse error to a null collection after clear(), is printed and
            // ends this file only; doInBackground goes on with the next file.
            e.printStackTrace();
        }
    }

    /**
     * CFD 종목 정보 로드 (주식 또는 ETF 종목에 매핑)
     * @param reader    파일 리더
     */
    public static void loadDerivatives(BufferedReader reader) {
        // Only the first field, the code, decides what happens to a row. A code in stocksByCode
        // makes a stock CFD, otherwise a code in etfMap makes an ETF CFD, and a code in neither is
        // skipped.
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                // 종목 존재여부 판단
                String[] split = line.split("\\|");
                String code = split[0].trim();
                StockItem item2 = null;
                // The cast relies on stocksByCode holding only StockInfo objects, which is all
                // that loadStocks and loadItemNames store in it.
                StockInfo item1 = (StockInfo) stocksByCode.get(code);
                if (item1 == null) {
                    // etfMap is consulted only when the code is not a stock, so a code present in
                    // both maps counts as a stock CFD.
                    item2 = (CodeItem) etfMap.get(code);
                }

                if (item1 != null) {
                    String nxtBuy = split[3].trim();
                    String nxtSell = split[4].trim();
                    String totCnt = split[5].trim();
                    String totCash = split[6].trim();
                    String bep = split[7].trim();

                    // CFD 종목 추가
                    stockCfdMap.put(item1.code, item1);
                    cfdItems.add(item1);
                }
                else if (item2 != null) {
                    String nxtBuy = split[3].trim();
                    String nxtSell = split[4].trim();
                    String totCnt = split[5].trim();
                    String totCash = split[6].trim();
                    String bep = split[7].trim();

                    // ETF CFD 종목 추가
                    cfdMap.put(item2.code, item2);
                    // cfdItems mixes stock and ETF objects in file order; onPostExecute sorts a
                    // copy of it into allCfd.
                    cfdItems.add(item2);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 그룹코드가 포함된 파일 로드
     * @param reader    Reader
     * @param divCode   종목 구분코드 (E:ETF, F:ETN)
     * @param items     아이템 컨테이너
     * @param list      아이템 맵
     */
    public static void loadCodeNames(BufferedReader reader, char divCode,
                                ArrayList<StockItem> items, Map<String, StockItem> list) {
        // Lines have the form code|altCode|label|div|groupCode|group|…, and the code, altCode,
        // label and groupCode go onto the CodeItem. doInBackground calls this with 'E' for ETF
        // rows and 'F' for ETN rows.
        String line = null;
        CodeItem item = null;

        try {
            while ((line = reader.readLine()) != null) {
                item = (CodeItem) new CodeItem();
                if (line.length() < 2) continue;

                item.kind = divCode;

                int offs = 0, nextOffs = 0;
                // A line with no pipe ends the file here. A line needs six pipes before it is
                // added; with fewer, a later break ends the file.
                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.code = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                // 단축코드
                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.altCode = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                // 종목명
                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.label = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                String div = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                // 그룹코드
                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                // groupCode feeds etfGroups and etnGroups in doInBackground, so an empty field
                // here becomes an empty-string group.
                item.groupCode = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                String group = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                // 마지막 구분자가 없으면 나머지 전체를 사용
                nextOffs = line.indexOf('|', offs);
                String label;
                if (nextOffs < 0)
                    label = line.substring(offs);
                else {
                    String isin = line.substring(offs, nextOffs).trim();
                    label = line.substring(nextOffs + 1);
                }

                label = label.trim();

                // The map is keyed by code. A repeated code keeps both objects in the list but
                // only the later one in the map.
                items.add(item);
                list.put(item.code, item);

                // 단축코드 매핑
                codeNameMap.put(item.altCode, item.code);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 코드, 단축코드, 종목명으로 이루어진 파일 로드
     * @param reader    Reader
     * @param divCode   종목 구분코드 (G, H, I)
     * @param items     아이템 컨테이너
     * @param list      아이템 맵
     */
    public static void loadSimpleItems(BufferedReader reader, char divCode,
                                  ArrayList<StockItem> items, Map<String, StockItem> list) {
        // Lines have the form code|altCode|rest, and the label is everything after the second
        // pipe, pipes included. For example, "K1|S1|Name|x" gives code "K1", altCode "S1" and
        // label "Name|x".
        String line = null;
        StockItem item = null;

        try {
            while ((line = reader.readLine()) != null) {
                item = new StockItem();
                if (line.length() < 2) continue;

                item.kind = divCode;

                int offs = 0, nextOffs = 0;
                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.code = line.substring(0, nextOffs).trim(); offs = nextOffs + 1;

                // 단축코드
                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.altCode = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                // 종목명
                item.label = line.substring(offs).trim();

                items.add(item);
                list.put(item.code, item);

                // 단축코드 매핑
                codeNameMap.put(item.altCode, item.code);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 업종코드 파일 로드 (대체코드는 "000000000" + 코드)
     * @param reader    Reader
     * @param divCode   종목 구분코드
     * @param items     아이템 컨테이너
     * @param list      아이템 맵
     */
    public static void loadSuffixedItems(BufferedReader reader, char divCode,
                                ArrayList<StockItem> items, Map<String, StockItem> list) {
        // Lines have the form code|label|rest. The alternate code is not read from the file but
        // built from the code.
        String line = null;
        StockItem item = null;

        try {
            while ((line = reader.readLine()) != null) {
                item = new StockItem();
                if (line.length() < 2) continue;

                item.kind = divCode;

                int offs = 0, nextOffs = 0;
                // The line needs a second pipe; the label sits between the first and second pipes.
                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.code = line.substring(0, nextOffs).trim(); offs = nextOffs + 1;
                // For code "001" the alternate code is "000000000001", and codeNameMap maps that
                // padded form back to "001".
                item.altCode = "000000000" + item.code;

                // 종목명
                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.label = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                String type = line.substring(offs);

                char c = type.length() >= 1 ? type.charAt(0) : 0;

                items.add(item);
                list.put(item.code, item);

                // 단축코드 매핑
                codeNameMap.put(item.altCode, item.code);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "코드`이름" 형식의 문자열 리스트 로드
     * @param reader    Reader
     * @param type      0: 코드 다음 컬럼을 건너뛰고 나머지를 이름으로, 그 외: 코드 다음 나머지를 이름으로
     * @param items     아이템 컨테이너
     */
    public static void loadStringList(BufferedReader reader, int type, ArrayList<String> items) {
        // Builds "code`label" strings from each line; no item objects or maps are involved.
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                if (line.length() < 2) continue;

                int offs = 0, nextOffs = 0;
                String code = null;
                String label = null;
                // With type 0, "C1|x|Name" gives "C1`Name" because the second column is skipped.
                // With any other type, "C1|Name|y" gives "C1`Name|y".
                if (type == 0) {
                    nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                    code = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;
                    // With type 0, a line with only one pipe ends the file, since the second
                    // column is required.
                    nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                    label = line.substring(nextOffs + 1).trim();
                }
                else {
                    nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                    code = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;
                    label = line.substring(offs).trim();
                }

                // Rows with an empty code or an empty label are dropped, and duplicate entries are
                // kept.
                if (!code.equals("")) {
                    if (!label.equals("")) items.add(code + "`" + label);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 선물 종목정보 로드
     * @param reader    파일 리더
     * @param divCode   종목 구분코드 (종목코드 세번째 자리로 J/K 결정)
     */
    public static void loadOverseasCodes(BufferedReader reader, char divCode) {
        // Reads futures rows into futuresJ and futuresK. Lines have the form
        // code|altCode|name|label, with the label running to the end of the line.
        String line = null;
        OptionItem item = null;

        try {
            while ((line = reader.readLine()) != null) {
                item = new OptionItem();
                if (line.length() < 2) continue;

                int offs = 0, nextOffs = 0;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.code = line.substring(offs, nextOffs).trim();
                offs = nextOffs + 1;

                // The special flag is true when the code starts with '4' or 'D'; the other
                // derivative loaders use the same rule.
                if (item.code.charAt(0) == '4' || item.code.charAt(0) == 'D')
                    item.special = true;
                else
                    item.special = false;

                // The third code character (index 2) picks the list: '1' gives kind 'J', anything
                // else gives 'K'. A code shorter than three characters throws and ends the file.
                if (item.code.charAt(2) == '1')
                    item.kind = 'J';
                else
                    item.kind = 'K';

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.altCode = line.substring(offs, nextOffs).trim();
                offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.name = line.substring(offs, nextOffs).trim();
                offs = nextOffs + 1;

                item.label = line.substring(offs).trim();

                // The strike is the last four characters of the label, untrimmed. For the label
                // "ABCD1234" it is "1234"; a label shorter than four characters throws.
                item.strike = item.label.substring(item.label.length() - 4);

                // kind is always 'J' or 'K' at this point, so each row lands in exactly one list
                // and one map.
                if (item.kind == 'J') {
                    futuresJ.add(item);
                    futuresJMap.put(item.code, item);
                }
                else if (item.kind == 'K') {
                    futuresK.add(item);
                    futuresKMap.put(item.code, item);
                }

                // 종목코드 매핑
                codeNameMap.put(item.altCode, item.code);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 파생 종목정보 로드
     * @param reader    파일 리더
     * @param divCode   종목 구분코드 (N, P, Q 등)
     */
    public static void loadOptionItems(BufferedReader reader, char divCode,
                                        ArrayList<StockItem> items, Map<String, StockItem> list) {
        // Shared by the CME file (divCode 'N') and the tfu file ('P'); a 'Q' branch handles a
        // wider layout. Every line starts code|altCode|label|, and the rest is read according to
        // divCode.
        String line = null;
        OptionItem item = null;

        try {
            while ((line = reader.readLine()) != null) {
                item = new OptionItem();
                if (line.length() < 2) continue;

                int offs = 0, nextOffs = 0;
                // These flags send a 'P' row to tfuItemsW or tfuItemsN instead of the list and map
                // passed in.
                boolean tfuW = false;
                boolean tfuN = false;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.code = line.substring(0, nextOffs).trim();
                offs = nextOffs + 1;

                item.kind = divCode;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.altCode = line.substring(offs, nextOffs).trim();
                offs = nextOffs + 1;

                // 종목명
                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.label = line.substring(offs, nextOffs).trim();
                offs = nextOffs + 1;

                // Every divCode other than 'N' gets the special flag and the label bytes; 'N' rows
                // take only a name and a strike.
                if (divCode != 'N') {
                    int labelLength = item.label.length();
                    byte[] labelBytes = TextCodec.toBytes(item.label);

                    if (item.code.charAt(0) == '4' || item.code.charAt(0) == 'D')
                        item.special = true;
                    else
                        item.special = false;

                    if (divCode == 'Q') {
                        // 만기: 끝에서 8자리 앞에 '.' 삽입
                        nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                        item.name = line.substring(offs, nextOffs).trim();
                        // The '.' goes in eight characters before the end, so "K12345678" becomes
                        // "K.12345678". A name shorter than eight characters makes pos negative,
                        // and substring throws, ending the file.
                        int pos = item.name.length() - 8;
                        item.name = item.name.substring(0, pos) + "." + item.name.substring(pos);
                        offs = nextOffs + 1;

                        // 시장구분
                        nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                        item.market = line.substring(offs, nextOffs).trim();
                        offs = nextOffs + 1;

                        // 행사가
                        nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                        item.strike = line.substring(offs, nextOffs).trim();
                        offs = nextOffs + 1;

                        // In the 'Q' layout, the tradeCode is the rest of the line after the
                        // strike.
                        item.tradeCode = line.substring(offs).trim();

                        if (item.special)
                            TextCodec.decodeTrimmed(labelBytes, labelBytes.length - 11, 4);
                    }
                    else if (divCode == 'P')
                    {
                        // The code characters at index 1 and 2 pick the group; for code "X08Y"
                        // they are "08". A code shorter than three characters throws.
                        String codeTemp = item.code.substring(1,3);

                        // The "08" group takes kind 'W', and its strike is the label's last four
                        // characters without the trim that the other branches apply.
                        if (codeTemp.equals("08")) {
                            tfuW = true;
                            item.kind = 'W';

                            item.strike = item.label.substring(item.label.length() - 4); // 뒤에서 4자리가 행사가
                            String label1 = line.substring(offs).trim();
                            item.name = label1;
                        }
                        else if (codeTemp.equals("AC") || codeTemp.equals("AD") || codeTemp.equals("AE")) {
                            // The "AC", "AD" and "AE" groups take kind 'n'. Their tradeCode is
                            // decoded from the label bytes with arguments 0 and 14, instead of 0
                            // and 11.
                            tfuN = true;
                            item.kind = 'n';

                            item.tradeCode = TextCodec.decodeTrimmed(labelBytes, 0, 14);
                            item.strike = item.label.substring(labelLength - 4).trim();
                            String label1 = line.substring(offs).trim();
                            item.name = label1;

                        } else {
                            // Any other 'P' row keeps kind 'P' and stays in the list and map
                            // passed in.
                            item.name = line.substring(offs).trim();
                            item.tradeCode = TextCodec.decodeTrimmed(labelBytes, 0, 11);
                            item.strike = item.label.substring(labelLength - 4).trim();
                        }

                    } else {
                        // A divCode other than 'N', 'P' and 'Q' is read the same way as a plain
                        // 'P' row.
                        item.name = line.substring(offs).trim();
                        item.tradeCode = TextCodec.decodeTrimmed(labelBytes, 0, 11);
                        item.strike = item.label.substring(labelLength - 4).trim(); // 뒤에서 4자리가 행사가
                    }
                }
                else {
                    // The special flag is not set on this path, so an 'N' row keeps whatever value
                    // a new OptionItem has.
                    item.name = line.substring(offs).trim();
                    item.strike = item.label.substring(item.label.length() - 4).trim();
                }

                // For a 'P' row, code "X08Y" goes to tfuItemsW and tfuMapW, "XACY" goes to
                // tfuItemsN and tfuMapN, and any other code goes to tfuItems and tfuMap.
                if (tfuW) {
                    tfuItemsW.add(item);
                    tfuMapW.put(item.code, item);
                }
                else if (tfuN) {
                    tfuItemsN.add(item);
                    tfuMapN.put(item.code, item);
                }
                else {
                    items.add(item);
                    list.put(item.code, item);
                }

                // 종목코드 매핑
                codeNameMap.put(item.altCode, item.code);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 구분자로 나뉜 파생 종목정보 로드
     * @param reader    파일 리더
     * @param divCode   종목 구분코드
     * @param items     아이템 컨테이너
     * @param list      아이템 맵
     */
    public static void loadTypedItems(BufferedReader reader, char divCode,
                                      ArrayList<StockItem> items, Map<String, StockItem> list) {
        // Lines have the form code|altCode|label|name|market|strike|tradeCode, split on pipes. A
        // row with fewer than seven fields after the split, which drops trailing empty fields,
        // throws and ends reading.
        String line = null;
        OptionItem item = null;

        try {
            while ((line = reader.readLine()) != null) {
                if (line.length() < 2) continue;

                item = new OptionItem();
                String[] split = line.split("\\|");
                item.code = split[0].trim();
                item.kind = divCode;
                item.altCode = split[1].trim();
                item.label = split[2].trim();
                item.name = split[3].trim();
                item.market = split[4].trim();
                item.strike = split[5].trim();
                item.tradeCode = split[6].trim();

                // 만기: 끝에서 8자리 앞에 '.' 삽입
                int pos = split[3].trim().length() - 8;
                StringBuffer buffer = new StringBuffer(split[3].trim());
                buffer.insert(pos, ".");
                item.name = buffer.toString();

                // The code starts with '4' or 'D' for a special item, the same rule as in the
                // other derivative loaders.
                if (item.code.charAt(0) == '4' || item.code.charAt(0) == 'D')
                    item.special = true;
                else
                    item.special = false;

                if (item.special) {
                    byte[] labelBytes = TextCodec.toBytes(item.label);
                    TextCodec.decodeTrimmed(labelBytes, labelBytes.length - 11, 4);
                }

                // Unlike loadOptionItems, this method has no group routing: every row goes to the
                // list and map passed in.
                items.add(item);
                list.put(item.code, item);

                // 종목코드 매핑
                codeNameMap.put(item.altCode, item.code);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * KOSPI 옵션 종목정보 로드
     * @param reader    파일 리더
     */
    public static void loadKospiOptions(BufferedReader reader) {
        // Lines have the form code|altCode|group|name|label. The code, altCode, group and name are
        // kept untrimmed; only the label is trimmed.
        String line = null;
        OptionItem item = null;

        try {
            while ((line = reader.readLine()) != null) {
                if (line.length() < 2) continue;
                item = new OptionItem();

                int offs = 0, nextOffs = 0;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.code = line.substring(offs, nextOffs);
                offs = nextOffs + 1;

                // The category is 2 when the code starts with '2' or 'B', and 3 otherwise.
                if (item.code.charAt(0) == '2' || item.code.charAt(0) == 'B')
                    item.category = 2;
                else
                    item.category = 3;

                // Every KOSPI option row gets kind 'V', whatever its code.
                item.kind = 'V';

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.altCode = line.substring(offs, nextOffs);
                offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.group = line.substring(offs, nextOffs);
                offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.name = line.substring(offs, nextOffs);
                offs = nextOffs + 1;

                item.label = line.substring(offs).trim();
                // The strike is label characters 12 to 17, trimmed. A label shorter than 18
                // characters throws and ends the file.
                item.strike = item.label.substring(12,18).trim();
                // The expiry is the last five label characters with commas removed, so a tail of
                // "1,234" becomes "1234". koptExpiries is later built from these values.
                item.expiry = item.label.substring(item.label.length() - 5).replaceAll(",", "").trim(); // 월물

                koptItems.add(item);
                koptMap.put(item.code, item);

                // 종목코드 매핑
                codeNameMap.put(item.altCode, item.code);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 종목코드 세번째 자리로 구분되는 파생 종목정보 로드 (O, U, S)
     * @param reader    파일 리더
     */
    public static void loadVfuItems(BufferedReader reader) {
        // Lines have the form code|altCode|label|name; the code's index-2 character splits the
        // rows into the O, U and S groups.
        String line = null;
        OptionItem item = null;

        try {
            while ((line = reader.readLine()) != null) {
                if (line.length() < 2) continue;
                item = new OptionItem();

                int offs = 0, nextOffs = 0;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.code = line.substring(offs, nextOffs).trim();
                offs = nextOffs + 1;

                if (item.code.charAt(0) == '4' || item.code.charAt(0) == 'D')
                    item.special = true;
                else
                    item.special = false;

                // For example, code "XY4Z" has '4' at index 2 and becomes kind 'O', "XY7Z" becomes
                // 'U', and "XY1Z" falls through to 'S'.
                if (item.code.charAt(2) == '4') {
                    item.kind = 'O';
                }
                else if(item.code.charAt(2) == '7') {
                    item.kind = 'U';
                }
                else {
                    item.kind = 'S';
                }

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.altCode = line.substring(offs, nextOffs).trim();
                offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.label = line.substring(offs, nextOffs).trim();
                offs = nextOffs + 1;

                item.name = line.substring(offs).trim();

                // The strike is the last four label characters, trimmed, for all three groups
                // alike.
                item.strike = item.label.substring(item.label.length()-4).trim();

                byte[] labelBytes = TextCodec.toBytes(item.label);

                if (item.kind == 'O') {
                    // The groups differ only in the decode length: 11 for O, and 10 for U and S.
                    item.tradeCode = TextCodec.decodeTrimmed(labelBytes, 0, 11);
                    vfuItemsA.add(item);
                    vfuMapA.put(item.code, item);
                }
                else if (item.kind == 'U') {
                    item.tradeCode = TextCodec.decodeTrimmed(labelBytes, 0, 10);
                    vfuItemsB.add(item);
                    vfuMapB.put(item.code, item);
                }
                else if (item.kind == 'S') {
                    item.tradeCode = TextCodec.decodeTrimmed(labelBytes, 0, 10);
                    vfuItemsC.add(item);
                    vfuMapC.put(item.code, item);
                }

                // 종목코드 매핑
                codeNameMap.put(item.altCode, item.code);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 옵션 종목정보 로드 (종목코드 세번째 자리로 L/M/X 결정)
     * @param reader    파일 리더
     * @param divCode   종목 구분코드
     */
    public static void loadOptionTypes(BufferedReader reader, char divCode) {
        // Lines have the form code|altCode|group|name|label; every field but the label is kept
        // untrimmed. Each row's group is chosen from its code.
        String line = null;
        OptionItem item = null;

        try {
            while ((line = reader.readLine()) != null) {
                if (line.length() < 2) continue;
                item = new OptionItem();

                int offs = 0, nextOffs = 0;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.code = line.substring(offs, nextOffs);
                offs = nextOffs + 1;

                if (item.code.charAt(0) == '2' || item.code.charAt(0) == 'B')
                    item.category = 2;
                else
                    item.category = 3;

                // '5' at index 2 gives M, '9' gives X and anything else gives L, so every row
                // lands in one of the three groups.
                if (item.code.charAt(2) == '5') {
                    item.kind = 'M';
                }
                else if(item.code.charAt(2) == '9') {
                    item.kind = 'X';
                }
                else {
                    item.kind = 'L';
                }

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.altCode = line.substring(offs, nextOffs);
                offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.group = line.substring(offs, nextOffs);
                offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.name = line.substring(offs, nextOffs);
                offs = nextOffs + 1;

                item.label = line.substring(offs).trim();
                if (item.kind=='L') {
                    // L and X take the strike from label characters 12 to 17, and M from 11 to 16.
                    // The expiry is the last five characters, trimmed but with commas kept, unlike
                    // in loadKospiOptions.
                    item.strike = item.label.substring(12, 18).trim();
                    item.expiry = item.label.substring(item.label.length() - 5).trim(); // 월물

                    optionsL.add(item);
                    optionsLMap.put(item.code, item);
                }
                else if(item.kind=='M') {
                    item.strike = item.label.substring(11, 17).trim();
                    item.expiry = item.label.substring(item.label.length() - 5).trim(); // 월물

                    optionsM.add(item);
                    optionsMMap.put(item.code, item);
                }
                else if(item.kind=='X') {
                    item.strike = item.label.substring(12, 18).trim();
                    item.expiry = item.label.substring(item.label.length() - 5).trim(); // 월물

                    optionsX.add(item);
                    optionsXMap.put(item.code, item);
                }

                // 종목코드 매핑
                codeNameMap.put(item.altCode, item.code);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 채권종목 정보 로드
     * @param reader    파일 리더
     * @param items     아이템 컨테이너
     * @param list      아이템 맵
     */
    public static void loadBondItems(BufferedReader reader,
                                      ArrayList<StockItem> items, Map<String, StockItem> list) {
        // Lines have the form code|second|label, with the label running to the end of the line. No
        // kind is set and no alternate code is recorded, so these rows never appear in
        // codeNameMap.
        String line = null;
        StockItem item = null;

        try {
            while ((line = reader.readLine()) != null) {
                if (line.length() < 2) continue;
                item = new StockItem();

                int offs = 0, nextOffs = 0;
                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.code = line.substring(offs, nextOffs).trim();
                offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                String hname = line.substring(offs, nextOffs).trim();
                offs = nextOffs + 1;

                item.label = line.substring(offs).trim();

                items.add(item);
                list.put(item.code, item);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 해외 종목정보 로드
     * @param reader    파일 리더
     * @param divCode   종목 구분코드
     */
    public static void loadOverseasItems(BufferedReader reader, char divCode) {
        // Each line has up to 13 '|'-separated fields. The separators are counted, so an empty
        // field, such as an empty sector or remark, stays in its place and reads as "". A line
        // with more than 13 fields throws, and so does an empty decimals or lot size field; the
        // catch then ends reading of the rest of the file.
        String line = null;
        OverseasItem item = null;

        try {
            while ((line = reader.readLine()) != null) {
                item = new OverseasItem();
                if (line.length() < 2) continue;

                item.kind = divCode;

                // With returnDelims set to true, each pipe comes back as its own token and an
                // empty field yields no token. For "A|B||C" the tokens are A, |, B, |, |, C, so
                // split holds A, B, "", C, and the remaining slots stay "".
                StringTokenizer tokenizer = new StringTokenizer(line, "|", true);
                String[] split = new String[13];
                Arrays.fill(split, "");
                int count = 0;
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if (token.equals("|")) count++;
                    else split[count] = token;
                }

                item.marketCode = split[0].trim();
                item.symbol = split[1].trim();
                StringBuffer buffer = new StringBuffer();
                buffer.append(item.marketCode);
                buffer.append(item.symbol);
                // The code joins the market code and the symbol with no separator, so market
                // "0321" and symbol "ABC" give "0321ABC"; altCode is the same string.
                item.code = buffer.toString();
                item.altCode = item.code;
                item.country = split[2].trim();
                item.label = split[3].trim();
                item.englishName = split[4].trim();
                item.currency = split[5].trim();
                item.sector = split[6].trim();
                item.securityType = split[7].trim();
                item.tradeStatus = split[8].trim();
                item.decimals = Integer.parseInt(split[9].trim());
                item.lotSize = Integer.parseInt(split[10].trim());
                item.listedDate = split[11].trim();
                item.remark = split[12].trim();

                // The country field alone decides the block. Rows from other countries skip all
                // three blocks, appear only in overseasItems and overseasMap, and keep kind 'a'.
                if (item.country.equals("HK")) {
                    // A Hong Kong row from another market code keeps kind 'a' and no exchange
                    // code, but is still added to hkItems and the HK maps. A "0104" row whose type
                    // is neither "1" nor "7" gets the exchange code but keeps kind 'a'.
                    if (item.marketCode.equals("0104")) {
                        item.exchangeCode = "001";
                        item.marketName = "홍콩";
                        if (item.securityType.equals("1")) {
                            item.kind = 'c';
                            hkSpecialA.add(item);
                        }
                        else if (item.securityType.equals("7")) {
                            item.kind = 'd';
                            hkSpecialB.add(item);
                        }
                    }
                    hkItems.add(item);
                    hkMap.put(item.code, item);
                    hkBySymbol.put(item.symbol, item);
                }
                else if (item.country.equals("CN")) {
                    // A CN row with neither market code keeps kind 'a' but is still added to
                    // cnItems; the type-7 check below does not depend on the market.
                    if (item.marketCode.equals("0215")) {
                        item.exchangeCode = "014";
                        item.marketName = "상해";
                        item.kind = 'f';
                        shItems.add(item);
                    }
                    else if (item.marketCode.equals("0214")) {
                        item.exchangeCode = "018";
                        item.marketName = "심천";
                        item.kind = 'g';
                        szItems.add(item);
                    }
                    if (item.securityType.equals("7")) {
                        cnSpecial.add(item);
                    }
                    cnItems.add(item);
                    cnMap.put(item.code, item);
                    cnBySymbol.put(item.symbol, item);
                }
                else if (item.country.equals("US")) {
                    // All three US markets share exchange code "020"; only the kind and the market
                    // name tell them apart.
                    if (item.marketCode.equals("0321")) {
                        item.exchangeCode = "020";
                        item.marketName = "뉴욕";
                        item.kind = 'i';
                        nyseItems.add(item);
                    }
                    else if (item.marketCode.equals("0537")) {
                        item.exchangeCode = "020";
                        item.marketName = "나스닥";
                        item.kind = 'j';
                        nasdaqItems.add(item);
                    }
                    else if (item.marketCode.equals("0066")) {
                        item.exchangeCode = "020";
                        item.marketName = "아멕스";
                        item.kind = 'k';
                        amexItems.add(item);
                    }
                    if (item.securityType.equals("7")) {
                        usSpecial.add(item);
                    }
                    usItems.add(item);
                    usMap.put(item.code, item);
                    usBySymbol.put(item.symbol, item);
                }

                // Every parsed row is added here, whatever its country.
                overseasItems.add(item);
                overseasMap.put(item.code, item);
                // Here the alternate code maps to the symbol, whereas the domestic loaders map it
                // to the code. Since altCode equals code, "0321ABC" maps to "ABC".
                codeNameMap.put(item.altCode, item.symbol);
            }

            // 미국 종목 심볼 순서대로 정렬
            Collections.sort(usItems, new Comparator<Object>() {
                @Override
                public int compare(Object arg0, Object arg1) {
                    String comp1 = ((OverseasItem) arg0).symbol;
                    String comp2 = ((OverseasItem) arg1).symbol;
                    if (comp1 == null) return ((comp2 == null) ? 0 : 1);
                    else return comp1.compareTo(comp2);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 해외 CFD 종목 매핑
     * @param reader    파일 리더
     */
    public static void loadOverseasMapping(BufferedReader reader) {
        // Matches each row of the overseas CFD file to an item already loaded by loadOverseasItems
        // and adds that item to the mapped lists. Rows that match nothing are skipped.
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                // A row needs at least two fields to be looked up, and a matched row needs at
                // least seven after the split. Otherwise the exception ends the file, and the
                // sorts below are skipped.
                String[] split = line.split("\\|");
                String market = split[0].trim();
                String symbol = split[1].trim();

                // 거래소 약어를 시장코드로 변환
                if (market.equals("NYS")) {
                    market = "0321";
                }
                else if (market.equals("NAS")) {
                    market = "0537";
                }
                else if (market.equals("AMX")) {
                    market = "0066";
                }
                else if (market.equals("SHS")) {
                    market = "0215";
                }
                else if (market.equals("SZS")) {
                    market = "0214";
                }
                else if (market.equals("HKS")) {
                    market = "0104";
                }

                // For example, the row "NAS|XYZ|…" gives market "0537" and key "0537XYZ", the same
                // form as an overseas item's code.
                String key = String.format("%s%s", market, symbol);
                boolean isUs = false;
                boolean isCn = false;
                boolean isHk = false;

                // The key is tried against usMap, then cnMap, then hkMap, and the first hit sets
                // exactly one of the three flags.
                OverseasItem existItem = (OverseasItem) usMap.get(key);
                if (existItem == null) {
                    existItem = (OverseasItem) cnMap.get(key);
                    if (existItem == null) {
                        existItem = (OverseasItem) hkMap.get(key);
                        if (existItem != null) isHk = true;
                    }
                    else {
                        isCn = true;
                    }
                }
                else {
                    isUs = true;
                }

                if (existItem != null) {
                    split[2].trim();
                    split[3].trim();
                    split[4].trim();
                    split[5].trim();
                    split[6].trim();

                    ArrayList<StockItem> target;
                    if (isHk) {
                        hkMap.put(existItem.code, existItem);
                        hkBySymbol.put(existItem.symbol, existItem);
                        // The c/d split follows the kinds that loadOverseasItems set for Hong Kong
                        // market "0104"; other Hong Kong items go only to hkMapped.
                        if (existItem.kind == 'c') {
                            hkMappedA.add(existItem);
                        }
                        else if (existItem.kind == 'd') {
                            hkMappedB.add(existItem);
                        }
                        target = hkMapped;
                    }
                    else if (isCn) {
                        cnMap.put(existItem.code, existItem);
                        cnBySymbol.put(existItem.symbol, existItem);
                        if (existItem.kind == 'f') {
                            cnMappedF.add(existItem);
                        }
                        else if (existItem.kind == 'g') {
                            cnMappedG.add(existItem);
                        }
                        target = cnMapped;
                    }
                    else {
                        if (!isUs) continue;
                        usMap.put(existItem.code, existItem);
                        usBySymbol.put(existItem.symbol, existItem);
                        if (existItem.kind == 'i') {
                            usMappedI.add(existItem);
                        }
                        else if (existItem.kind == 'j') {
                            usMappedJ.add(existItem);
                        }
                        else if (existItem.kind == 'k') {
                            usMappedK.add(existItem);
                        }
                        // Security type "7" adds a US item to usMappedSpecial, on top of its
                        // market list.
                        if (existItem.securityType.equals("7")) {
                            usMappedSpecial.add(existItem);
                        }
                        target = usMapped;
                    }
                    // A key repeated in the file adds the same item again, so the mapped lists can
                    // hold duplicates.
                    target.add(existItem);
                }
            }

            // 미국 매핑 리스트 심볼 순서대로 정렬
            Collections.sort(usMapped, new Comparator<Object>() {
                @Override
                public int compare(Object arg0, Object arg1) {
                    String comp1 = ((OverseasItem) arg0).symbol;
                    String comp2 = ((OverseasItem) arg1).symbol;
                    if (comp1 == null) return ((comp2 == null) ? 0 : 1);
                    else return comp1.compareTo(comp2);
                }
            });
            Collections.sort(usMappedI, new Comparator<Object>() {
                @Override
                public int compare(Object arg0, Object arg1) {
                    String comp1 = ((OverseasItem) arg0).symbol;
                    String comp2 = ((OverseasItem) arg1).symbol;
                    if (comp1 == null) return ((comp2 == null) ? 0 : 1);
                    else return comp1.compareTo(comp2);
                }
            });
            Collections.sort(usMappedJ, new Comparator<Object>() {
                @Override
                public int compare(Object arg0, Object arg1) {
                    String comp1 = ((OverseasItem) arg0).symbol;
                    String comp2 = ((OverseasItem) arg1).symbol;
                    if (comp1 == null) return ((comp2 == null) ? 0 : 1);
                    else return comp1.compareTo(comp2);
                }
            });
            Collections.sort(usMappedK, new Comparator<Object>() {
                @Override
                public int compare(Object arg0, Object arg1) {
                    String comp1 = ((OverseasItem) arg0).symbol;
                    String comp2 = ((OverseasItem) arg1).symbol;
                    if (comp1 == null) return ((comp2 == null) ? 0 : 1);
                    else return comp1.compareTo(comp2);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 해외 업종 로드 (해외 종목 리스트와 맵에 추가)
     * @param reader    파일 리더
     * @param divCode   구분코드
     */
    public static void loadIndustryItems(BufferedReader reader, char divCode) {
        // Line layout: code|label. Items go into gbUpItems and gbUpMap.
        String line = null;
        StockItem item = null;

        try {
            while ((line = reader.readLine()) != null) {
                item = new StockItem();
                if (line.length() < 2) continue;

                item.kind = divCode;

                int offs = 0, nextOffs = 0;

                // A line without a pipe ends the file. No alternate code is set, so these items
                // never appear in codeNameMap.
                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                item.code = line.substring(offs, nextOffs).trim();
                offs = nextOffs + 1;

                item.label = line.substring(offs).trim();

                // A repeated code keeps both objects in gbUpItems but only the later one in
                // gbUpMap.
                gbUpItems.add(item);
                gbUpMap.put(item.code, item);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 국내 종목명 로드
     * @param reader    파일 리더
     * @param divCode   구분코드
     */
    public static void loadItemNames(BufferedReader reader, char divCode) {

        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines shorter than five characters are skipped. A kept line needs four pipes;
                // the code is its second field and the label its third.
                if (line.length() < 5) continue;

                int offs = 0, nextOffs = 0;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                String td = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                String code = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                String label = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                nextOffs = line.indexOf('|', offs); if (nextOffs < 0) break;
                String isin = line.substring(offs, nextOffs).trim(); offs = nextOffs + 1;

                String ln = line.substring(offs).trim();

                // 종목코드 존재여부 판단
                StockInfo item = (StockInfo) stocksByCode.get(code);
                // Codes not loaded from the stock file are skipped, so this file only renames
                // existing stocks and must be read after the stock file.
                if (item == null) continue;

                // Setting the label on the shared StockInfo renames it in stocks, in its KOSPI or
                // KOSDAQ block and in stockCfdMap at once. The put that follows stores the same
                // object under the same key.
                item.label = label;
                stocksByCode.put(code, item);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ELW 종목 정보 로드
     * @param reader    파일 리더
     * @param divCode   종목 구분코드 (D:ELW)
     */
    public static void loadElwItems(BufferedReader reader, char divCode) {
        // Reads ELW rows, with the code in the first column, the label in the second and the
        // alternate code further along.
        String line = null;
        StockItem item = null;

        try {
            while ((line = reader.readLine()) != null) {
                item = new StockItem();
                if (line.length() < 2) continue;

                item.kind = divCode;

                int offset = 0;
                int nextOffset = 0;

                nextOffset = line.indexOf('|', offset);
                if (nextOffset < 0) break;

                item.code = line.substring(offset, nextOffset).trim();
                offset = nextOffset + 1;

                nextOffset = line.indexOf('|', offset);
                if (nextOffset < 0) break;

                item.label = line.substring(offset, nextOffset).trim();

                // 대체코드는 15번째 컬럼(0부터 14): 그 앞의 구분자 12개를 건너뜀
                for (int skip = 0; skip < 12; skip++) {
                    nextOffset = line.indexOf('|', nextOffset + 1);
                    // If the line runs out of pipes while skipping, the method returns, which ends
                    // reading of the whole file just as the break statements do.
                    if (nextOffset < 0) return;
                }
                offset = nextOffset + 1;

                // The label ends at the second pipe, and twelve more skips reach the fourteenth;
                // the alternate code runs from there to the fifteenth pipe. A line whose alternate
                // code is the last column, with no trailing pipe, therefore breaks.
                nextOffset = line.indexOf('|', offset);
                if (nextOffset < 0) break;

                item.altCode = line.substring(offset, nextOffset).trim();

                elwItems.add(item);
                elwMap.put(item.code, item);
                codeNameMap.put(item.altCode, item.code);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 채권 종목 정보 로드
     * @param reader    파일 리더
     * @param divCode   종목 구분코드 (R:채권)
     */
    public static void loadKrBonds(BufferedReader reader, char divCode) {
        // Lines have the form altCode|code|skipped|label|…, and the label needs a pipe after it.
        String line = null;
        StockItem item = null;

        try {
            while ((line = reader.readLine()) != null) {
                item = new StockItem();
                if (line.length() < 2) continue;

                item.kind = divCode;

                int offset = 0;
                int nextOffset = 0;

                nextOffset = line.indexOf('|', offset); if (nextOffset < 0) break;
                item.altCode = line.substring(offset, nextOffset).trim();
                offset = nextOffset + 1;

                nextOffset = line.indexOf('|', offset); if (nextOffset < 0) break;
                item.code = line.substring(offset, nextOffset).trim(); // 채권종목
                offset = nextOffset + 1;

                nextOffset = line.indexOf('|', offset); if (nextOffset < 0) break;
                // The third column is stepped over without being read.
                offset = nextOffset + 1;

                nextOffset = line.indexOf('|', offset); if (nextOffset < 0) break;
                item.label = line.substring(offset, nextOffset).trim();
                offset = nextOffset + 1;

                // Rows whose alternate code does not start with "KR", or whose code or label is
                // empty, are skipped without ending the file.
                if (item.altCode.startsWith("KR") == false) continue;
                if (item.code.length() <= 0) continue;
                if (item.label.length() <= 0) continue;

                bndItems.add(item);
                bndMap.put(item.code, item);

                // 종목코드 매핑
                codeNameMap.put(item.altCode, item.code);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 코드 아이템 정보 읽기
     * @param itemCode
     * @return
     */
    public static BaseItem getCodeItem(String itemCode) {

        // A null code returns null without probing any map.
        if (itemCode == null) {
            return null;
        }

        BaseItem   item = null;

        try {
            BaseItem found;
            // The maps are probed in a fixed order, and the first one holding the code wins.
            // stocksByCode itself is not probed, so a stock whose market type is neither 1 nor 2
            // is found only if it is also in stockCfdMap.
            if (kospiByCode.containsKey(itemCode)) {
                found = kospiByCode.get(itemCode);
            }
            else if (kosdaqByCode.containsKey(itemCode)) {
                found = kosdaqByCode.get(itemCode);
            }
            else if (stockCfdMap.containsKey(itemCode)) {
                found = stockCfdMap.get(itemCode);
            }
            else if (elwMap.containsKey(itemCode)) {
                found = elwMap.get(itemCode);
            }
            else if (etfMap.containsKey(itemCode)) {
                // ETF CFD items are found here, since cfdMap itself is not probed.
                found = etfMap.get(itemCode);
            }
            else if (etnMap.containsKey(itemCode)) {
                found = etnMap.get(itemCode);
            }
            else if (konMap.containsKey(itemCode)) {
                found = konMap.get(itemCode);
            }
            else if (otbMap.containsKey(itemCode)) {
                found = otbMap.get(itemCode);
            }
            else if (bnsMap.containsKey(itemCode)) {
                found = bnsMap.get(itemCode);
            }
            else if (futuresJMap.containsKey(itemCode)) {
                found = futuresJMap.get(itemCode);
            }
            else if (futuresKMap.containsKey(itemCode)) {
                found = futuresKMap.get(itemCode);
            }
            else if (optionsLMap.containsKey(itemCode)) {
                found = optionsLMap.get(itemCode);
            }
            else if (optionsMMap.containsKey(itemCode)) {
                found = optionsMMap.get(itemCode);
            }
            else if (optionsXMap.containsKey(itemCode)) {
                found = optionsXMap.get(itemCode);
            }
            else if (cmeMap.containsKey(itemCode)) {
                found = cmeMap.get(itemCode);
            }
            else if (jfuMap.containsKey(itemCode)) {
                found = jfuMap.get(itemCode);
            }
            else if (vfuMapA.containsKey(itemCode)) {
                found = vfuMapA.get(itemCode);
            }
            else if (tfuMap.containsKey(itemCode)) {
                found = tfuMap.get(itemCode);
            }
            else if (tfuMapN.containsKey(itemCode)) {
                found = tfuMapN.get(itemCode);
            }
            else if (tfuMapW.containsKey(itemCode)) {
                found = tfuMapW.get(itemCode);
            }
            else if (vfuMapC.containsKey(itemCode)) {
                found = vfuMapC.get(itemCode);
            }
            else if (koptMap.containsKey(itemCode)) {
                found = koptMap.get(itemCode);
            }
            else if (vfuMapB.containsKey(itemCode)) {
                found = vfuMapB.get(itemCode);
            }
            else if (bndMap.containsKey(itemCode)) {
                found = bndMap.get(itemCode);
            }
            else if (upjongMap.containsKey(itemCode)) {
                found = upjongMap.get(itemCode);
            }
            else if (overseasMap.containsKey(itemCode)) {
                // Overseas items are found by market code plus symbol, as in "0537XYZ"; hkMap,
                // cnMap and usMap hold the same objects and are not probed.
                found = overseasMap.get(itemCode);
            }
            else if (gbUpMap.containsKey(itemCode)) {
                found = gbUpMap.get(itemCode);
            }
            else {
                // No map holds the code, so item is still null and null is returned.
                return item;
            }
            item = found;
        }
        catch (Exception e) {
            // An exception, such as a null map after clear(), is printed, and null is returned.
            e.printStackTrace();
        }

        return item;
    }

    /**
     * 해외 시세 여부 구분
     */
    public static boolean isOverseaSise(String marketCode) {

        if (marketCode == null) {
            return false;
        }

        String result = "";
        // The argument is first tried as an item code; only when no item is found is it treated
        // below as a bare market code.
        BaseItem item = getCodeItem(marketCode);

        if (item != null) {
            // The cases are the kind letters that loadOverseasItems gives to overseas items. Any
            // other type leaves result empty, including that of a domestic item or an overseas
            // item of kind 'a'.
            switch (getCodeItem(marketCode).getType()) {
                case 'j': // 미국 - 나스닥
                    result = ConfigStore.getValue("OVERSEA_SISE_YN_NAS");
                    break;
                case 'i': // 미국 - 뉴욕
                    result = ConfigStore.getValue("OVERSEA_SISE_YN_NYS");
                    break;
                case 'k': // 미국 - 아멕스
                    result = ConfigStore.getValue("OVERSEA_SISE_YN_AMX");
                    break;
                case 'f': // 중국 - 상해
                    result = ConfigStore.getValue("OVERSEA_SISE_YN_SHS");
                    break;
                case 'g': // 중국 - 심천
                    result = ConfigStore.getValue("OVERSEA_SISE_YN_SZS");
                    break;
                case 'c': // 홍콩
                case 'd': // 홍콩
                    result = ConfigStore.getValue("OVERSEA_SISE_YN_HKS");
                    break;
                default:
                    break;
            }
        }
        else {
            // For example, "0537" is not an item code, so it selects the NAS flag. The six market
            // codes are the ones loadOverseasItems and loadOverseasMapping use.
            switch (marketCode) {
                case "0321":           //미국 - 뉴욕
                    result = ConfigStore.getValue("OVERSEA_SISE_YN_NYS");
                    break;
                case "0215":           //중국 - 상해
                    result = ConfigStore.getValue("OVERSEA_SISE_YN_SHS");
                    break;
                case "0214":           // 중국 - 심천
                    result = ConfigStore.getValue("OVERSEA_SISE_YN_SZS");
                    break;
                case "0537":           // 미국 - 나스닥
                    result = ConfigStore.getValue("OVERSEA_SISE_YN_NAS");
                    break;
                case "0066":           // 미국 - 아멕스
                    result = ConfigStore.getValue("OVERSEA_SISE_YN_AMX");
                    break;
                case "0104":           // 홍콩
                    result = ConfigStore.getValue("OVERSEA_SISE_YN_HKS");
                    break;
            }
        }

        // Only an exact "Y" gives true; an empty result from an unmatched case gives false.
        return result.equals("Y");
    }

    /**
     * Loads MASTER_FILES in the background; the listener hears the end.
     */
    public void load(LoadListener listener) {
        // The listener is stored on this instance, and the task reports to it when it finishes or
        // is cancelled.
        this.listener = listener;
        // An AsyncTask instance can execute only once, so each call creates a new task.
        loadTask = new LoadTask();
        // The file names are passed in MASTER_FILES order. init() must have run first, and
        // AsyncTask requires execute to be called from the main thread.
        loadTask.execute(MASTER_FILES);
    }

    /**
     * 로딩 결과 콜백
     */
    public interface LoadListener {
        /**
         * message is "failed" after a cancel; otherwise it is a text ending in the elapsed
         * milliseconds.
         */
        void onResult(String message);
    }

    /*--------------------------------------------------------------------------------------------
     * Async Task Class
     -------------------------------------------------------------------------------------------*/

    /**
     * 데이터 로딩 Async Task
     */
    public class LoadTask extends AsyncTask<String, Integer, Long> {

        /**
         * No setup is done before the background work.
         */
        @Override
        protected void onPreExecute( ) {
            super.onPreExecute( );
        }

        @Override
        protected Long doInBackground(String ... files) {
            // The time elapsed from here is returned and shown in the listener's message.
            long start = System.currentTimeMillis( );

            // 초기화
            codeNameMap.clear();

            // 등록된 파일 수행
            for (String name : files) {
                // Item File 이름 설정
                String fname = name + ".cod";

                // Each file has its own try, so a file that cannot be opened or read is printed
                // and skipped while the loop goes on.
                try {
                    InputStream inStream = null;

                    StorageHelper storage = StorageHelper.getInstance(appContext);
                    // A file in storage under master/ takes precedence over the bundled asset at
                    // the same path. When neither yields a stream, the file is skipped.
                    inStream = storage.openInput("master/" + fname);
                    if (inStream == null) {
                        inStream = storage.openAsset("master/" + fname);
                        if (inStream == null) {
                            continue;
                        }
                    }

                    // Files are decoded as EUC-KR, and the loaders read them line by line through
                    // the BufferedReader.
                    InputStreamReader reader = new InputStreamReader(inStream, "euc-kr");
                    BufferedReader buffer = new BufferedReader(reader);

                    // Most branches empty the lists and maps their loader fills before calling it,
                    // so a reload does not append to the old rows in those collections.
                    if (name.equals("stkcode_new_mts")) {            // 주식종목
                        // 초기화
                        stocksByCode.clear();
                        stocks.clear();
                        kospiStocks.clear();
                        kospiByCode.clear();
                        kosdaqStocks.clear();
                        kosdaqByCode.clear();

                        allStocks.clear();

                        // 'A' is the starting kind of every stock; loadStocks changes it for KOSPI
                        // and KOSDAQ rows.
                        loadStocks(buffer, 'A');
                    }
                    else if (name.equals("cfdcode_new_mts")) {       // 주식CFD 또는 ETFCFD
                        // 초기화
                        stockCfdMap.clear();
                        cfdMap.clear();
                        cfdItems.clear();
                        allCfd.clear();

                        loadDerivatives(buffer);
                    }
                    else if (name.equals("etfcode_new_mts")) {       // ETF
                        // 초기화
                        etfItems.clear();
                        etfMap.clear();

                        // ETF rows get kind 'E' here, and ETN rows get 'F' in the next branch.
                        loadCodeNames(buffer, 'E', etfItems, etfMap);

                        // ETF 그룹코드 리스트 만들기
                        etfGroups.clear();
                        // For example, group codes "B", "A", "B" in file order yield etfGroups
                        // "A", "B".
                        for (int i = 0; i < etfItems.size(); i++) {
                            CodeItem codeItem = (CodeItem) etfItems.get(i);
                            String group = codeItem.groupCode;
                            if (etfGroups.contains(group) == false) {
                                etfGroups.add(group);
                            }
                        }
                        Collections.sort(etfGroups);
                    }
                    else if (name.equals("etncode_new_mts")) {       // ETN
                        // 초기화
                        etnItems.clear();
                        etnMap.clear();

                        loadCodeNames(buffer, 'F', etnItems, etnMap);

                        // ETN 그룹코드 리스트 만들기
                        etnGroups.clear();
                        for (int i = 0; i < etnItems.size(); i++) {
                            CodeItem codeItem = (CodeItem) etnItems.get(i);
                            String group = codeItem.groupCode;
                            if (etnGroups.contains(group) == false) {
                                etnGroups.add(group);
                            }
                        }
                        Collections.sort(etnGroups);
                    }
                    else if (name.equals("koncode_new_mts")) {
                        // 초기화
                        konItems.clear();
                        konMap.clear();

                        loadSimpleItems(buffer, 'G', konItems, konMap);
                    }
                    else if (name.equals("otbcode_new_mts")) {
                        // 초기화
                        otbItems.clear();
                        otbMap.clear();

                        loadSimpleItems(buffer, 'H', otbItems, otbMap);
                    }
                    else if (name.equals("bnscode_new_mts")) {
                        // 초기화
                        bnsItems.clear();
                        bnsMap.clear();

                        loadSimpleItems(buffer, 'I', bnsItems, bnsMap);
                    }
                    else if (name.equals("futcode_new_mts")) {       // 선물
                        // 초기화
                        futuresJ.clear();
                        futuresK.clear();

                        // 'J' is passed in, but each row's kind comes from its code.
                        loadOverseasCodes(buffer, 'J');
                    }
                    else if (name.equals("optcode_new_mts")) {       // 옵션
                        // 초기화
                        optionsL.clear();
                        optionsM.clear();
                        optionsX.clear();

                        // All three option groups come from this one file, and the loader assigns
                        // each row's group from its code.
                        loadOptionTypes(buffer, 'L');

                        // 옵션 월물, 행사가 리스트 만들기
                        optExpiriesL.clear();
                        optStrikesL.clear();
                        // For the lists built below, expiries "A", "C", "B" become "C", "B", "A"
                        // after the sort and the reverse. Strikes "95.00" and "102.50" sort as
                        // strings to "102.50", "95.00".
                        for (int i = 0; i < optionsL.size(); i++) {
                            OptionItem item = (OptionItem) optionsL.get(i);
                            String expiry = item.expiry;
                            String strike = item.strike;
                            if (optExpiriesL.contains(expiry) == false) {
                                optExpiriesL.add(expiry);
                            }
                            if (optStrikesL.contains(strike) == false) {
                                optStrikesL.add(strike);
                            }
                        }

                        Collections.sort(optExpiriesL);
                        Collections.reverse(optExpiriesL);
                        Collections.sort(optStrikesL);

                        // 옵션 월물, 행사가 리스트 만들기
                        optExpiriesM.clear();
                        optStrikesM.clear();
                        for (int i = 0; i < optionsM.size(); i++) {
                            OptionItem item = (OptionItem) optionsM.get(i);
                            String expiry = item.expiry;
                            String strike = item.strike;
                            if (optExpiriesM.contains(expiry) == false) {
                                optExpiriesM.add(expiry);
                            }
                            if (optStrikesM.contains(strike) == false) {
                                optStrikesM.add(strike);
                            }
                        }

                        Collections.sort(optExpiriesM);
                        Collections.reverse(optExpiriesM);
                        Collections.sort(optStrikesM);


                        // 옵션 월물, 행사가 리스트 만들기
                        optExpiriesX.clear();
                        optStrikesX.clear();
                        for (int i = 0; i < optionsX.size(); i++) {
                            OptionItem item = (OptionItem) optionsX.get(i);
                            String expiry = item.expiry;
                            String strike = item.strike;
                            if (optExpiriesX.contains(expiry) == false) {
                                optExpiriesX.add(expiry);
                            }
                            if (optStrikesX.contains(strike) == false) {
                                optStrikesX.add(strike);
                            }
                        }

                        Collections.sort(optExpiriesX);
                        Collections.reverse(optExpiriesX);
                        Collections.sort(optStrikesX);

                    }
                    else if (name.equals("cmecode_new_mts")) { // CME
                        // 초기화
                        cmeItems.clear();
                        cmeMap.clear();

                        // CME rows are read with 'N', the layout that carries no tradeCode.
                        loadOptionItems(buffer, 'N', cmeItems, cmeMap);
                    }



                    else if (name.equals("jfucode_new_mts")) {
                        // 초기화
                        jfuItems.clear();
                        jfuMap.clear();

                        // The jfu file is split on pipes by loadTypedItems, with kind 'Q'.
                        loadTypedItems(buffer, 'Q',jfuItems, jfuMap);

                        // jfuE collects distinct tradeCode values and jfuH distinct strikes, and
                        // both are sorted as strings.
                        jfuE.clear();
                        jfuH.clear();
                        for (int i = 0; i < jfuItems.size(); i++) {
                            OptionItem item = (OptionItem) jfuItems.get(i);
                            String expiry = item.tradeCode;
                            String strike = item.strike;
                            if (jfuE.contains(expiry) == false) {
                                jfuE.add(expiry);
                            }
                            if (jfuH.contains(strike) == false) {
                                jfuH.add(strike);
                            }
                        }

                        Collections.sort(jfuE);
                        Collections.sort(jfuH);
                    }
                    else if (name.equals("trdcode_new_mts")) {
                        // 초기화
                        trdItems.clear();
                        trdMap.clear();

                        // The trd file has the code|second|label layout that loadBondItems reads.
                        loadBondItems(buffer, trdItems, trdMap);
                    }
                    else if (name.equals("vfucode_new_mts")) {
                        // 초기화
                        vfuItemsA.clear();
                        vfuMapA.clear();
                        vfuItemsC.clear();
                        vfuMapC.clear();
                        vfuItemsB.clear();
                        vfuMapB.clear();

                        // All three vfu groups come from one file, so all six collections are
                        // emptied first.
                        loadVfuItems(buffer);
                    }
                    else if (name.equals("tfucode_new_mts")) {
                        // 초기화
                        tfuItems.clear();
                        tfuMap.clear();
                        tfuItemsN.clear();
                        tfuMapN.clear();
                        tfuItemsW.clear();
                        tfuMapW.clear();

                        // Rows of the "08" group and of the "AC", "AD", "AE" groups go to the W
                        // and n collections instead of tfuItems.
                        loadOptionItems(buffer, 'P', tfuItems, tfuMap);

                        // tradeCode 리스트 만들기
                        tfuWE.clear();
                        // tfuWE comes from tfuItems and tfuNE from tfuItemsN; neither list is
                        // sorted.
                        for (int i = 0; i < tfuItems.size(); i++) {
                            OptionItem item = (OptionItem) tfuItems.get(i);
                            String expiry = item.tradeCode;
                            if (tfuWE.contains(expiry) == false) {
                                tfuWE.add(expiry);
                            }
                        }

                        // tradeCode 리스트 만들기 (구분 n)
                        tfuNE.clear();
                        for (int i = 0; i < tfuItemsN.size(); i++) {
                            OptionItem item = (OptionItem) tfuItemsN.get(i);
                            String expiry = item.tradeCode;
                            if (tfuNE.contains(expiry) == false) {
                                tfuNE.add(expiry);
                            }
                        }
                    }
                    else if (name.equals("koptcode_new_mts")) {      // KOSPI OPTION
                        // 초기화
                        koptItems.clear();
                        koptMap.clear();
                        loadKospiOptions(buffer);

                        // 월물, 행사가 데이터 분리
                        koptExpiries.clear();
                        koptStrikes.clear();
                        for (int i = 0; i < koptItems.size(); i++) {
                            OptionItem item = (OptionItem) koptItems.get(i);
                            String expiry = item.expiry;
                            String strike = item.strike;
                            if (koptExpiries.contains(expiry) == false) {
                                koptExpiries.add(expiry);
                            }
                            if (koptStrikes.contains(strike) == false) {
                                koptStrikes.add(strike);
                            }
                        }

                        // Only the expiries are sorted; koptStrikes stays in first-seen order.
                        Collections.sort(koptExpiries, new KoptComparator());
                    }
                    else if (name.equals("upjong_new_mts")) {       // 업종지수 (국내)
                        // 초기화
                        upjongItems.clear();
                        upjongMap.clear();

                        // Sector rows take kind 'T' and zero-padded alternate codes.
                        loadSuffixedItems(buffer, 'T', upjongItems, upjongMap);
                    }
                    else if (name.equals("gbcode_mts")) {        // 해외
                        // 초기화
                        overseasMap.clear();
                        overseasItems.clear();
                        hkMap.clear();
                        hkItems.clear();
                        hkSpecialA.clear();
                        hkSpecialB.clear();
                        cnMap.clear();
                        cnItems.clear();
                        shItems.clear();
                        szItems.clear();
                        cnSpecial.clear();
                        usMap.clear();
                        usItems.clear();
                        nyseItems.clear();
                        nasdaqItems.clear();
                        amexItems.clear();
                        usSpecial.clear();
                        hkBySymbol.clear();
                        cnBySymbol.clear();
                        usBySymbol.clear();

                        // 'a' stays the kind of every overseas row that is not given a more
                        // specific letter.
                        loadOverseasItems(buffer, 'a');
                    }
                    else if (name.equals("gbcfdcode_mts")) {    // 해외CFD
                        // The mapped lists are emptied first. It relies on the overseas maps
                        // filled by "gbcode_mts" earlier in the run.
                        hkMapped.clear();
                        hkMappedA.clear();
                        hkMappedB.clear();
                        cnMapped.clear();
                        cnMappedF.clear();
                        cnMappedG.clear();
                        usMapped.clear();
                        usMappedI.clear();
                        usMappedJ.clear();
                        usMappedK.clear();
                        usMappedSpecial.clear();
                        loadOverseasMapping(buffer);
                    }
                    else if (name.equals("gbupcode_mts")) {    // 해외 업종 정보
                        // 초기화
                        gbUpMap.clear();
                        gbUpItems.clear();

                        // 업종정보 데이터 로드
                        loadIndustryItems(buffer, 'm');
                    }
                    else if (name.equals("stkname_new_mts")) { // 종목명
                        // Nothing is cleared here, because this file only renames stocks that are
                        // already loaded.
                        loadItemNames(buffer, 'A');
                    }
                    else if (name.equals("elwcode_new_mts")) {       // ELW
                        // 초기화
                        elwItems.clear();
                        elwMap.clear();

                        // ELW rows take kind 'D', and their alternate code comes from the
                        // fifteenth column.
                        loadElwItems(buffer, 'D');
                    }
                    else if (name.equals("bndcode_new_mts")) { // 채권
                        // 초기화
                        bndItems.clear();
                        bndMap.clear();
                        // Bond rows take kind 'R' and are filtered on the "KR" prefix.
                        loadKrBonds(buffer, 'R');
                    }
                    else if (name.equals("wbasecode_new_mts")) { // 기초자산
                        wbaseList.clear();
                        // Type 0 skips the second column; the wissue file below uses type 1.
                        loadStringList(buffer, 0, wbaseList);
                    }
                    else if (name.equals("wissuecode_new_mts")) { // 조기종료 기초자산
                        wissueList.clear();
                        loadStringList(buffer, 1, wissueList);
                    }

                    // Closing the BufferedReader also closes the wrapped reader and stream, so the
                    // second close has no further effect.
                    buffer.close( );
                    reader.close( );
                }
                catch(Exception e) {
                    // Failures while opening or reading a file are printed, and the next file is
                    // tried.
                    e.printStackTrace( );
                }
            }

            // The elapsed milliseconds are passed to onPostExecute.
            return System.currentTimeMillis( ) - start;
        }

        /**
         * No progress is published, so this method stays empty.
         */
        @Override
        protected void onProgressUpdate(Integer ... values) {

        }

        @Override
        protected void onPostExecute(Long milisecond) {

            // This runs on the main thread once loading has finished. Each search list is created
            // if clear() left it null, else emptied, and is filled again only when its source list
            // still exists, so a second load or one without the stock or CFD file lists no item
            // twice.
            if (allKospi == null) allKospi = new ArrayList<StockItem>();
            else allKospi.clear();
            // The copy runs only when the source list exists, so a null source leaves the search
            // list empty. Collections.sort orders the copy by StockItem's natural ordering.
            if (kospiStocks != null) {
                allKospi.addAll(kospiStocks);
                Collections.sort(allKospi);
            }

            if (allKosdaq == null) allKosdaq = new ArrayList<StockItem>();
            else allKosdaq.clear();
            if (kosdaqStocks != null) {
                allKosdaq.addAll(kosdaqStocks);
                Collections.sort(allKosdaq);
            }

            if (allEtf == null) allEtf = new ArrayList<StockItem>();
            else allEtf.clear();
            // ETF rows are copied without sorting, keeping the file's order.
            if (etfItems != null) {
                allEtf.addAll(etfItems);
            }

            if (allEtn == null) allEtn = new ArrayList<StockItem>();
            else allEtn.clear();
            if (etnItems != null) {
                allEtn.addAll(etnItems);
                Collections.sort(allEtn);
            }

            // These four source lists are sorted in place, so their order changes for every
            // holder. jfuItems is sorted only now, after jfuE and jfuH were taken from it in file
            // order.
            if (otbItems != null) Collections.sort(otbItems);
            if (bnsItems != null) Collections.sort(bnsItems);
            if (konItems != null) Collections.sort(konItems);
            if (jfuItems != null) Collections.sort(jfuItems);

            if (allStocks == null) allStocks = new ArrayList<StockItem>();
            else allStocks.clear();
            // allStocks holds every stock row, so it is a superset of allKospi and allKosdaq.
            if (stocks != null) {
                allStocks.addAll(stocks);
                Collections.sort(allStocks);
            }

            if (allCfd == null) allCfd = new ArrayList<StockItem>();
            else allCfd.clear();
            if (cfdItems != null) {
                allCfd.addAll(cfdItems);
                Collections.sort(allCfd);
            }

            // For example, a load taking 1234 ms passes "ItemMaster Loading 완료 : 1234 msec".
            if (ItemCache.this.listener != null)
                listener.onResult("ItemMaster Loading 완료 : " + milisecond + " msec");
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so the search lists are
         * not rebuilt on this path.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled( );
            // "failed" is the only message sent on the cancel path.
            if (ItemCache.this.listener != null)
                listener.onResult("failed");
        }
    }
}
