[{"image_id":1,"image_name":"first","image_path":"http://images.example/sponsor.png","image_link":"https://sponsor.example/first"},
{"image_id":2,"image_name":"last","image_path":"http://images.example/sponsor.png","image_link":"https://sponsor.example/last"}]
