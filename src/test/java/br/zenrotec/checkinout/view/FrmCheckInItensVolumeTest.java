package br.zenrotec.checkinout.view;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.ProdutoCdBarra;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The item check of a volume finds the scanned item: a valid EAN by any of the product's barcodes,
 * a short code by the product code; anything else belongs to no item of the volume.
 */
class FrmCheckInItensVolumeTest {

    @Test
    void codigoLidoLocalizaOItemDoVolume() {
        CheckOutItem amoxicilina = item(12, "7891000100127");
        amoxicilina.addProdutoCdBarra(new ProdutoCdBarra("7891000100196"));
        CheckOutItem gaze = item(14, "");
        List<CheckOutItem> itens = Arrays.asList(amoxicilina, gaze);

        assertSame(amoxicilina, FrmCheckInItensVolume.localizaItem(itens, "7891000100127"));
        assertSame(amoxicilina, FrmCheckInItensVolume.localizaItem(itens, "7891000100196"));
        assertSame(gaze, FrmCheckInItensVolume.localizaItem(itens, "14"));
        assertNull(FrmCheckInItensVolume.localizaItem(itens, "7891000100110"));
        // an EAN with a wrong check digit is not a barcode, and too long for a product code
        assertNull(FrmCheckInItensVolume.localizaItem(itens, "7891000100128"));
    }

    private static CheckOutItem item(int cdProd, String cdBarra) {
        CheckOutItem item = new CheckOutItem();
        item.setCdProd(cdProd);
        item.setCdBarra(cdBarra);
        return item;
    }
}
