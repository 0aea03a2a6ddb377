/*
 * Holds the text of an ALTER PROCEDURE statement that redefines AS_STOK_LISTESI; the text is only
 * returned and is not executed here.
 */
package com.branoza.paketci;

public class UpdateCode {
    public String getAsStokListesi(){
        // For each stock, the procedure keeps the newest purchase detail row (SIRAX=1, ordered by
        // date then ID descending). It falls back to the stored last purchase price when the
        // computed one is zero or null. With @ID=0 it returns all stocks; otherwise it returns
        // only those changed after @ID.
        return "ALTER PROCEDURE [dbo].[AS_STOK_LISTESI](@ID Bigint=0) AS " +
                "BEGIN " +
                "With Degisen As ( " +
                "SELECT DISTINCT SEQUNCES FROM SEQUNCES_DEGISIKLIK WHERE ID>@ID " +
                ") "+
                "SELECT L.* FROM (" +
                " SELECT S.*  ,CASE WHEN COALESCE(dbo.Bol(D.FIYAT,D.CARPAN),S.SON_ALIS_FIYAT,0)=0 THEN ISNULL(S.SON_ALIS_FIYAT,0) ELSE COALESCE(dbo.Bol(D.FIYAT,D.CARPAN),S.SON_ALIS_FIYAT,0) END SON_ALIS_FIYAT2 ,COALESCE(D.ISKONTO,S.ISKONTO_ALIS,'') SON_ALIS_ISKONTO ," +
                "ROW_NUMBER() OVER (PARTITION BY S.ID ORDER BY D.FIS_TARIHI DESC,D.ID DESC) SIRAX FROM STOK S LEFT JOIN (FIS_DETAY D "+
                "LEFT JOIN FIS_TURU T ON T.ID=D.FIS_TURU) ON D.STOK=S.ID AND (T.TIP=1 OR T.TIP IS NULL) " +
                ") AS L  WHERE L.SIRAX=1  AND (@ID=0 OR (L.ID IN (SELECT SEQUNCES FROM Degisen) OR L.ID IN (SELECT DISTINCT STOK FROM FIS_DETAY WHERE ID IN (SELECT SEQUNCES FROM Degisen)))) " +
                " END";
    }

}
