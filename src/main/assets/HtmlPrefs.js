if(document.body){document.body.removeAttribute('bgcolor');document.body.removeAttribute('text');}
