/*
 * One page of a PDF form (index.html): draws page PdfPage.getPageNumber() of the PDF at
 * PdfPage.getPath() with pdf.js and the fields over it. The app holds the fields and sends them
 * with setFields/updateField/removeField; taps on a field, on free space and moves of a field
 * go back to PdfPage (WebAppInterface).
 */
(function () {
    'use strict';
    var bridge = window.PdfPage;
    var pageNumber = bridge.getPageNumber();
    var pdfPage = null;
    var cssPerPoint = 1;   // CSS pixels per PDF point at scale 1 (page width fits the view)
    var scale = 1;         // zoom set by the app
    var fields = {};       // id -> field JSON
    var editingId = null;
    var pageEl, canvas, fieldsEl;

    function k() {
        return cssPerPoint * scale;
    }

    function fail(e) {
        bridge.reportError(String((e && e.message) || e));
    }

    function render() {
        if (!pdfPage) return Promise.resolve();
        var viewport = pdfPage.getViewport({scale: k()});
        var ratio = window.devicePixelRatio || 1;
        canvas.width = Math.floor(viewport.width * ratio);
        canvas.height = Math.floor(viewport.height * ratio);
        canvas.style.width = Math.floor(viewport.width) + 'px';
        canvas.style.height = Math.floor(viewport.height) + 'px';
        pageEl.style.width = canvas.style.width;
        pageEl.style.height = canvas.style.height;
        var ctx = canvas.getContext('2d');
        ctx.setTransform(ratio, 0, 0, ratio, 0, 0);
        drawAll();
        return pdfPage.render({canvasContext: ctx, viewport: viewport}).promise;
    }

    function isOn(f) {
        return f.value !== undefined && f.value === f.enableValue;
    }

    function draw(f) {
        var el = document.getElementById('field-' + f.id);
        if (!el) {
            el = document.createElement('div');
            el.id = 'field-' + f.id;
            el.addEventListener('click', function (event) {
                event.stopPropagation();
                if (editingId === f.id) return;
                if (editingId !== null) {
                    finishEditing();
                    return;
                }
                bridge.requestValue(f.id);
            });
            fieldsEl.appendChild(el);
        }
        var s = k();
        el.className = 'field' + (f.isUserField ? ' user' : '') + (f.multiline ? ' multiline' : '')
            + (f.isValid === false ? ' invalid' : '') + (editingId === f.id ? ' editing' : '');
        el.style.left = (f.x * s) + 'px';
        el.style.top = (f.y * s) + 'px';
        el.style.width = (f.width * s) + 'px';
        el.style.height = (f.height * s) + 'px';
        el.style.fontSize = ((f.fontSize || Math.min(12, f.height * 0.75)) * s) + 'px';
        el.textContent = '';
        var value = PdfFields.str(f.value);
        if (f.type === 'image') {
            if (value) {
                var img = document.createElement('img');
                img.src = /^[a-z]+:/.test(value) ? value : 'file://' + value;
                el.appendChild(img);
            }
        } else if (f.type === 'checkbox' || f.type === 'radio') {
            el.className += ' toggle';
            el.textContent = isOn(f) ? (f.type === 'radio' ? '\u25CF' : '\u2714') : '';
        } else if (f.type === 'dropdown') {
            var title = value;
            (f.options || []).forEach(function (o) {
                if (o.value === value) title = o.title;
            });
            el.textContent = title;
        } else {
            el.textContent = value.replace(/%%(.*?)%%/g, '[$1]');
        }
        if (editingId === f.id) {
            var handle = document.createElement('div');
            handle.className = 'handle';
            el.appendChild(handle);
        }
    }

    function drawAll() {
        fieldsEl.textContent = '';
        Object.keys(fields).forEach(function (id) {
            draw(fields[id]);
        });
    }

    /* ---- called by the app ---- */

    window.setFields = function (list) {
        fields = {};
        list.forEach(function (f) {
            fields[f.id] = f;
        });
        drawAll();
    };

    window.updateField = function (f) {
        fields[f.id] = f;
        draw(f);
    };

    window.removeField = function (id) {
        delete fields[id];
        var el = document.getElementById('field-' + id);
        if (el) el.parentNode.removeChild(el);
    };

    window.setScale = function (newScale) {
        scale = newScale;
        render().catch(fail);
    };

    window.pageSelected = function () {
        if (editingId !== null) finishEditing();
    };

    /* Lets the user drag the field (and resize it by its corner) until they tap elsewhere. */
    window.editSizeAndPosition = function (id, start) {
        if (!start) {
            finishEditing();
            return;
        }
        editingId = id;
        var f = fields[id];
        if (!f) return;
        draw(f);
        bridge.interactionWithField(true);
        var el = document.getElementById('field-' + id);
        var startX, startY, orig, resizing;
        el.ontouchstart = function (e) {
            var t = e.touches[0];
            startX = t.clientX;
            startY = t.clientY;
            orig = {x: f.x, y: f.y, width: f.width, height: f.height};
            resizing = e.target.className === 'handle';
            e.preventDefault();
        };
        el.ontouchmove = function (e) {
            var t = e.touches[0];
            var dx = (t.clientX - startX) / k(), dy = (t.clientY - startY) / k();
            if (resizing) {
                f.width = Math.max(8, orig.width + dx);
                f.height = Math.max(8, orig.height + dy);
            } else {
                f.x = orig.x + dx;
                f.y = orig.y + dy;
            }
            draw(f);
            e.preventDefault();
        };
    };

    function finishEditing() {
        var f = fields[editingId];
        var el = document.getElementById('field-' + editingId);
        editingId = null;
        if (el) {
            el.ontouchstart = null;
            el.ontouchmove = null;
        }
        if (!f) return;
        var size = pdfPage.getViewport({scale: 1});
        f.isValid = f.x >= 0 && f.y >= 0 && f.x + f.width <= size.width && f.y + f.height <= size.height;
        draw(f);
        bridge.fieldChanged(JSON.stringify({id: f.id, x: f.x, y: f.y, width: f.width, height: f.height, isValid: f.isValid}));
        bridge.interactionWithField(false);
    }

    /* ---- start ---- */

    document.addEventListener('DOMContentLoaded', function () {
        pageEl = document.getElementById('page');
        canvas = document.getElementById('canvas');
        fieldsEl = document.getElementById('fields');
        pageEl.addEventListener('click', function (event) {
            if (editingId !== null) {
                finishEditing();
                return;
            }
            var rect = pageEl.getBoundingClientRect();
            var px = (event.clientX - rect.left) / k(), py = (event.clientY - rect.top) / k();
            bridge.newFieldRequest(Math.round(event.clientX), Math.round(event.clientY), px, py);
        });
        var path = bridge.getPath();
        if (!path) {
            fail('No PDF document');
            return;
        }
        PdfFields.open(path, bridge).then(function (doc) {
            doc.getPermissions().then(function (permissions) {
                bridge.reportPdfInfo(JSON.stringify({pagesCount: doc.numPages, permissions: permissions}));
            });
            bridge.renderProgress(doc.numPages, pageNumber);
            return doc.getPage(pageNumber);
        }).then(function (page) {
            pdfPage = page;
            var size = page.getViewport({scale: 1});
            cssPerPoint = (window.innerWidth || size.width) / size.width;
            return render().then(function () {
                return PdfFields.ofPage(page);
            }).then(function (documentFields) {
                bridge.onPageLoaded(JSON.stringify(documentFields), size.width, size.height, cssPerPoint);
            });
        }).catch(fail);
    });
})();
