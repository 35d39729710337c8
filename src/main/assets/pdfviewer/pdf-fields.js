/*
 * Shared by preload.html and index.html: reads the form fields of a PDF page (pdf.js widget
 * annotations) into the field JSON of the app (PdfField.toJson): place in PDF points from the
 * top left corner of the 1-based page; ids are pageNumber * 10000 + the field's index on the page.
 */
var PdfFields = (function () {
    'use strict';

    function str(v) {
        if (v === null || v === undefined) return '';
        if (Array.isArray(v)) return v.length ? String(v[0]) : '';
        return String(v);
    }

    function toField(a, pageNumber, index, pageHeight) {
        if (a.subtype !== 'Widget' || !a.fieldType || !a.rect) return null;
        var r = a.rect;
        var f = {
            id: pageNumber * 10000 + index,
            name: a.fieldName || '',
            page: pageNumber,
            x: Math.min(r[0], r[2]),
            y: pageHeight - Math.max(r[1], r[3]),
            width: Math.abs(r[2] - r[0]),
            height: Math.abs(r[3] - r[1]),
            fontSize: 0,
            isUserField: false,
            canEditPositionAndSize: false
        };
        switch (a.fieldType) {
            case 'Tx':
                f.type = 'text';
                f.value = str(a.fieldValue);
                f.defaultValue = str(a.defaultFieldValue);
                f.multiline = !!a.multiLine;
                f.maxLength = a.maxLen || 0;
                break;
            case 'Btn':
                if (a.pushButton) return null;
                f.type = a.radioButton ? 'radio' : 'checkbox';
                f.enableValue = str(a.radioButton ? a.buttonValue : (a.exportValue || 'Yes'));
                f.disableValue = 'Off';
                f.value = str(a.fieldValue) === f.enableValue ? f.enableValue : 'Off';
                f.defaultValue = str(a.defaultFieldValue) === f.enableValue ? f.enableValue : 'Off';
                break;
            case 'Ch':
                f.type = 'dropdown';
                f.options = (a.options || []).map(function (o) {
                    return {title: str(o.displayValue), value: str(o.exportValue)};
                });
                f.value = str(a.fieldValue);
                f.defaultValue = str(a.defaultFieldValue);
                break;
            case 'Sig':
                f.type = 'image';
                f.subtype = 'signature';
                f.value = '';
                f.defaultValue = '';
                break;
            default:
                return null;
        }
        return f;
    }

    /** Promise of the fields of the page. */
    function ofPage(page) {
        var height = page.getViewport({scale: 1}).height;
        return page.getAnnotations({intent: 'display'}).then(function (annotations) {
            var fields = [];
            annotations.forEach(function (a, i) {
                var f = toField(a, page.pageNumber, i, height);
                if (f) fields.push(f);
            });
            return fields;
        });
    }

    /** Promise of the fields of every page of the document. */
    function ofDocument(doc) {
        var pages = [];
        for (var n = 1; n <= doc.numPages; n++) {
            pages.push(doc.getPage(n).then(ofPage));
        }
        return Promise.all(pages).then(function (lists) {
            return [].concat.apply([], lists);
        });
    }

    function open(path, bridge) {
        pdfjsLib.GlobalWorkerOptions.workerSrc = 'pdf.worker.min.js';
        var task = pdfjsLib.getDocument({url: path});
        task.onPassword = function (updatePassword, reason) {
            bridge.requestPassword(reason === pdfjsLib.PasswordResponses.INCORRECT_PASSWORD ? 'incorrectPassword' : 'needPassword');
        };
        return task.promise;
    }

    return {ofPage: ofPage, ofDocument: ofDocument, open: open, str: str};
})();
